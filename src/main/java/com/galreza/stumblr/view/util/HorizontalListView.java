/*
 * Horizontal adapter view that keeps as children only the views overlapping its width. Drags and
 * flings move nextX; each layout pass turns the gap from currentX into a shift dx, drops children
 * that dx would push past either edge into a recycle queue, asks the adapter for views to cover
 * the uncovered edge, and lays the row out end to end from displayOffset. leftIndex and rightIndex
 * bracket the adapter positions of the children, so child i is position leftIndex + 1 + i. A data
 * change rebuilds the row at the old scroll position; an invalidation starts again from the left.
 */
package com.galreza.stumblr.view.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A list laid out left to right: the user drags or flings it sideways. Only the views in sight
 * exist; those scrolled out are given back to the adapter for reuse. Items added to the adapter
 * show up as it notifies, and taps and long presses on items go to the item listeners.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/** adapter position of the view just left of the first child */
	private int leftIndex = -1;
	/** adapter position of the view just right of the last child */
	private int rightIndex = 0;
	/**
	 * Scroll position in pixels applied at the last layout; nextX is where the next layout should
	 * scroll to.
	 */
	private int currentX;
	private int nextX;
	/**
	 * Largest scroll position; unbounded until fill places the last adapter item and computes it.
	 */
	private int maxX = Integer.MAX_VALUE;
	/** where the first child starts, relative to the view's left edge */
	private int displayOffset;
	private boolean dataChanged;
	/**
	 * Views that left the screen, passed back to the adapter as convertView.
	 */
	private final Queue<View> recycled = new LinkedList<View>();
	private Scroller scroller;
	private GestureDetector gestureDetector;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Only flags the change; the rebuild happens in onLayout so it runs inside a layout
			// pass.
			dataChanged = true;
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			reset();
			invalidate();
			requestLayout();
		}
	};

	/**
	 * Posted after a layout while a fling is running, giving another layout until the scroller
	 * stops.
	 */
	private final Runnable relayout = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Stops a running fling as soon as a finger lands; returning true lets the
				// detector go on to report scrolls and flings.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				synchronized (HorizontalListView.this) {
					// distanceX is the previous x minus the current one, so dragging the finger
					// left gives a positive value and moves further along the list.
					nextX += (int) distanceX;
				}
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				synchronized (HorizontalListView.this) {
					// Velocity is negated because content moves against the finger; the fling is
					// bounded to 0..maxX.
					scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
				}
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				int i = childIndexAt(e);
				if (i >= 0) {
					// Children start one past leftIndex: e.g. leftIndex 4 and child 2 gives
					// position 7.
					int position = leftIndex + 1 + i;
					performItemClick(getChildAt(i), position, adapter.getItemId(position));
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				int i = childIndexAt(e);
				OnItemLongClickListener listener = getOnItemLongClickListener();
				if (i >= 0 && listener != null) {
					int position = leftIndex + 1 + i;
					listener.onItemLongClick(HorizontalListView.this, getChildAt(i), position, adapter.getItemId(position));
				}
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		reset();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/**
	 * Also removes every child without recycling it; the next layout asks the adapter for new
	 * views.
	 */
	private synchronized void reset() {
		leftIndex = -1;
		rightIndex = 0;
		displayOffset = 0;
		currentX = 0;
		nextX = 0;
		maxX = Integer.MAX_VALUE;
		scroller.forceFinished(true);
		removeAllViewsInLayout();
	}

	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) {
			return;
		}
		if (dataChanged) {
			// rebuild the views in sight, keeping the scroll position
			int oldX = currentX;
			// reset zeroes currentX, so the old value is put back as nextX and the rebuilt row is
			// shifted to the old scroll position.
			reset();
			nextX = oldX;
			dataChanged = false;
		}
		if (scroller.computeScrollOffset()) {
			nextX = scroller.getCurrX();
		}
		// Clamps the target to 0..maxX and stops the fling at either end: e.g. maxX 300 and nextX
		// 350 becomes 300.
		if (nextX <= 0) {
			nextX = 0;
			scroller.forceFinished(true);
		}
		if (nextX >= maxX) {
			nextX = maxX;
			scroller.forceFinished(true);
		}
		// Negative dx moves children left (scrolling forward), positive moves them right: e.g.
		// currentX 100, nextX 140 gives -40.
		int dx = currentX - nextX;
		removeHidden(dx);
		fill(dx);
		position(dx);
		currentX = nextX;
		if (!scroller.isFinished()) {
			post(relayout);
		}
	}

	private void removeHidden(int dx) {
		View child = getChildAt(0);
		// A child whose right edge would be at or left of 0 after the shift is hidden; its width
		// moves displayOffset right so the next child keeps its place, and leftIndex advances past
		// it.
		while (child != null && child.getRight() + dx <= 0) {
			displayOffset += child.getMeasuredWidth();
			recycled.offer(child);
			removeViewInLayout(child);
			leftIndex++;
			child = getChildAt(0);
		}
		child = getChildAt(getChildCount() - 1);
		while (child != null && child.getLeft() + dx >= getWidth()) {
			recycled.offer(child);
			removeViewInLayout(child);
			rightIndex--;
			child = getChildAt(getChildCount() - 1);
		}
	}

	private void fill(int dx) {
		View last = getChildAt(getChildCount() - 1);
		int rightEdge = last != null ? last.getRight() : 0;
		// Adds views on the right until they reach past the width or the adapter runs out.
		while (rightEdge + dx < getWidth() && rightIndex < adapter.getCount()) {
			View child = adapter.getView(rightIndex, recycled.poll(), this);
			add(child, -1);
			rightEdge += child.getMeasuredWidth();
			if (rightIndex == adapter.getCount() - 1) {
				// Once the last item is placed, maxX is the scroll at which its right edge meets
				// the view's: e.g. currentX 0, rightEdge 1000, width 480 gives 520; the max with 0
				// keeps a short list from scrolling.
				maxX = Math.max(0, currentX + rightEdge - getWidth());
			}
			rightIndex++;
		}
		View first = getChildAt(0);
		int leftEdge = first != null ? first.getLeft() : 0;
		// Mirror of the right side: each view added before the first child moves displayOffset
		// left by its width so the old children keep their places.
		while (leftEdge + dx > 0 && leftIndex >= 0) {
			View child = adapter.getView(leftIndex, recycled.poll(), this);
			add(child, 0);
			leftEdge -= child.getMeasuredWidth();
			displayOffset -= child.getMeasuredWidth();
			leftIndex--;
		}
	}

	private void add(View child, int index) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, index, params, true);
		// AT_MOST the list's own size, so no child is measured wider or taller than the list.
		child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
	}

	private void position(int dx) {
		if (getChildCount() > 0) {
			// The shift is applied once to the whole row here, and every child is laid end to end
			// from it.
			displayOffset += dx;
			int left = displayOffset;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int width = child.getMeasuredWidth();
				child.layout(left, 0, left + width, child.getMeasuredHeight());
				left += width;
			}
		}
	}

	private int childIndexAt(MotionEvent e) {
		Rect rect = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).getHitRect(rect);
			if (rect.contains((int) e.getX(), (int) e.getY())) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// Children still get the event first; the gesture detector sees every event too, and the
		// event counts as handled if either used it.
		return gestureDetector.onTouchEvent(ev) || handled;
	}
}
