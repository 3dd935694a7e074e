package com.galreza.stumblr.view.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * Card-flip transitions between the children of a ViewAnimator (e.g. a ViewFlipper).
 */
public class AnimationFactory {

	private static final long HALF_FLIP = 250L;

	public enum FlipDirection {
		LEFT_RIGHT, RIGHT_LEFT;

		float sign() {
			return this == LEFT_RIGHT ? 1f : -1f;
		}
	}

	/**
	 * Turns the current child away about the vertical axis and the next one in, then shows the
	 * next child.
	 */
	public static void flipTransition(ViewAnimator viewAnimator, FlipDirection dir) {
		float sign = dir.sign();
		Animation out = new FlipAnimation(0f, 90f * sign);
		out.setDuration(HALF_FLIP);
		out.setInterpolator(new AccelerateInterpolator());
		Animation in = new FlipAnimation(-90f * sign, 0f);
		in.setDuration(HALF_FLIP);
		in.setStartOffset(HALF_FLIP);
		in.setInterpolator(new DecelerateInterpolator());
		viewAnimator.setOutAnimation(out);
		viewAnimator.setInAnimation(in);
		viewAnimator.showNext();
	}

	/**
	 * Turns a view about its vertical centre line from one angle to another.
	 */
	private static class FlipAnimation extends Animation {
		private final float fromDegrees;
		private final float toDegrees;
		private float centerX;
		private float centerY;
		private Camera camera;

		FlipAnimation(float fromDegrees, float toDegrees) {
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
			setFillAfter(false);
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			centerX = width / 2f;
			centerY = height / 2f;
			camera = new Camera();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
			Matrix matrix = t.getMatrix();
			camera.save();
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
			// hide each half past the edge-on point
			t.setAlpha(Math.abs(degrees) >= 89f ? 0f : 1f);
		}
	}
}
