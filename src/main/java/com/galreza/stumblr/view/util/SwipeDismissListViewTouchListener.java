/*
 * Touch listener that follows one touch on a ListView row: ACTION_DOWN records the row under the
 * finger and starts a velocity tracker, movement starts a swipe once horizontal travel passes the
 * slop and outweighs vertical travel, and ACTION_UP either slides the row out and folds it or
 * springs it back. Each dismissal raises runningDismisses; fold queues the view, position and
 * original layout height, and only the fold that brings the count to zero reports all queued
 * positions, sorted high to low, and restores the views. reset clears per-touch state after every
 * up or cancel, while the pending lists outlive touches.
 */
package com.galreza.stumblr.view.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user swipe rows of a ListView sideways out of the list. A row swiped past half its
 * width, or flung sideways, slides out, its height folds away, and the callback is told its
 * position so the adapter can drop it; rows dismissed while others are still folding are reported
 * together, last position first. Swiping pauses while the list scrolls (see makeScrollListener).
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface OnDismissCallback {
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private final ListView listView;
	private final OnDismissCallback callback;
	private final int slop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private final long animationTime;

	private boolean paused;
	private float downX;
	private float downY;
	private boolean swiping;
	private View downView;
	private int downPosition;
	private VelocityTracker velocityTracker;

	private final List<View> pendingViews = new ArrayList<View>();
	private final List<Integer> pendingPositions = new ArrayList<Integer>();
	private final List<Integer> pendingHeights = new ArrayList<Integer>();
	/**
	 * Rows between slide-out start and fold end; dismissals can overlap, and the callback waits
	 * until this falls to zero.
	 */
	private int runningDismisses;

	public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback) {
		this.listView = listView;
		this.callback = callback;
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		slop = vc.getScaledTouchSlop();
		// 16 times the platform minimum, so only a brisk flick dismisses a row that has not
		// crossed half the width.
		minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		// The same duration is used for slide-out, spring-back and fold.
		animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	public void setEnabled(boolean enabled) {
		paused = !enabled;
	}

	/**
	 * A scroll listener for the list's own: it turns swiping off while the user scrolls the list.
	 */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Swiping is off only while the finger drags the list; it comes back on at idle or
				// during a fling.
				setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (paused) {
				return false;
			}
			downView = childAt((int) ev.getX(), (int) ev.getY());
			if (downView != null) {
				downX = ev.getRawX();
				downY = ev.getRawY();
				downPosition = listView.getPositionForView(downView);
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(ev);
			}
			// Returns false so the list still gets the down event for its own press and scroll
			// handling.
			return false;

		case MotionEvent.ACTION_MOVE:
			// A touch that began outside every row, or while paused, has no tracker and is
			// ignored.
			if (velocityTracker == null || paused) {
				break;
			}
			velocityTracker.addMovement(ev);
			float dx = ev.getRawX() - downX;
			float dy = ev.getRawY() - downY;
			// Swiping starts when horizontal travel exceeds the slop and vertical travel: e.g.
			// slop 16, dx 20, dy 5 starts it; dx 20, dy 25 does not.
			if (!swiping && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy)) {
				swiping = true;
				// Keeps parents from taking the touch while the row is dragged.
				listView.requestDisallowInterceptTouchEvent(true);
				// the list must stop treating this touch as a press or a scroll
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				listView.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping) {
				downView.setTranslationX(dx);
				// Fades linearly to fully clear at half the list width: e.g. width 400, dx 100
				// gives alpha 0.5.
				downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(dx) / width())));
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
			if (velocityTracker == null) {
				break;
			}
			velocityTracker.addMovement(ev);
			velocityTracker.computeCurrentVelocity(1000);
			float deltaX = ev.getRawX() - downX;
			float vx = velocityTracker.getXVelocity();
			float vy = velocityTracker.getYVelocity();
			boolean dismiss = false;
			boolean right = deltaX > 0;
			// Travel past half the width dismisses; otherwise a fling counts only within the
			// velocity bounds, more horizontal than vertical and in the direction of the travel.
			if (Math.abs(deltaX) > width() / 2f) {
				dismiss = true;
			} else if (swiping && Math.abs(vx) >= minFlingVelocity && Math.abs(vx) <= maxFlingVelocity
					&& Math.abs(vx) > Math.abs(vy) && (vx > 0) == right) {
				dismiss = true;
			}
			if (dismiss && downPosition != ListView.INVALID_POSITION) {
				// Copied to finals because reset below clears the fields long before the slide-out
				// ends.
				final View dismissView = downView;
				final int dismissPosition = downPosition;
				runningDismisses++;
				dismissView.animate().translationX(right ? width() : -width()).alpha(0f)
						.setDuration(animationTime).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								// Clears the listener so a later animation on this reused row does
								// not fold it again.
								dismissView.animate().setListener(null);
								fold(dismissView, dismissPosition);
							}
						});
			} else if (swiping) {
				downView.animate().translationX(0f).alpha(1f).setDuration(animationTime).setListener(null);
			}
			// Runs after every up that had a tracker, so the next touch starts fresh.
			reset();
			break;

		case MotionEvent.ACTION_CANCEL:
			if (velocityTracker == null) {
				break;
			}
			if (downView != null && swiping) {
				downView.animate().translationX(0f).alpha(1f).setDuration(animationTime).setListener(null);
			}
			reset();
			break;
		}
		return false;
	}

	private int width() {
		// At least 1 so the alpha division cannot divide by zero before the list has a width.
		return Math.max(1, listView.getWidth());
	}

	private View childAt(int x, int y) {
		Rect rect = new Rect();
		for (int i = 0; i < listView.getChildCount(); i++) {
			View child = listView.getChildAt(i);
			child.getHitRect(rect);
			if (rect.contains(x, y)) {
				return child;
			}
		}
		return null;
	}

	private void reset() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
		}
		velocityTracker = null;
		downView = null;
		downPosition = ListView.INVALID_POSITION;
		swiping = false;
	}

	/**
	 * Folds the row's height away; when the last running dismissal is done, reports every
	 * pending position and gives the rows their looks back for reuse.
	 */
	private void fold(final View view, int position) {
		final ViewGroup.LayoutParams lp = view.getLayoutParams();
		final int height = view.getHeight();
		pendingViews.add(view);
		pendingPositions.add(position);
		// The layout height, which may be WRAP_CONTENT or MATCH_PARENT, is saved rather than the
		// measured height so it can be put back as it was.
		pendingHeights.add(lp.height);
		// Shrinks the row from its measured height to 1 pixel over the same duration.
		ValueAnimator animator = ValueAnimator.ofInt(height, 1).setDuration(animationTime);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				lp.height = (Integer) animation.getAnimatedValue();
				view.setLayoutParams(lp);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Earlier folds stop here; only the last to finish reports the whole batch.
				if (--runningDismisses > 0) {
					return;
				}
				int[] positions = new int[pendingPositions.size()];
				for (int i = 0; i < positions.length; i++) {
					positions[i] = pendingPositions.get(i);
				}
				// Sorted ascending, then reversed in place: e.g. {5, 2, 9} becomes {9, 5, 2}, so
				// removing items in this order leaves the later positions valid.
				Arrays.sort(positions);
				for (int i = 0; i < positions.length / 2; i++) {
					int t = positions[i];
					positions[i] = positions[positions.length - 1 - i];
					positions[positions.length - 1 - i] = t;
				}
				// Views are restored only after the callback, so the adapter has dropped the items
				// before the rows regain full size for reuse.
				callback.onDismiss(listView, positions);
				for (int i = 0; i < pendingViews.size(); i++) {
					View v = pendingViews.get(i);
					v.setAlpha(1f);
					v.setTranslationX(0f);
					ViewGroup.LayoutParams p = v.getLayoutParams();
					p.height = pendingHeights.get(i);
					v.setLayoutParams(p);
				}
				pendingViews.clear();
				pendingPositions.clear();
				pendingHeights.clear();
			}
		});
		animator.start();
	}
}
