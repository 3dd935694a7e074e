package com.lorverio.android.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user can pinch to zoom, drag to pan and double-tap to zoom in or back out.
 * Taps and long presses still reach the click listeners. The picture is fitted to the view
 * whenever the drawable or the size changes.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 5f;
	private static final float DOUBLE_TAP_ZOOM = 2.5f;

	private final Matrix matrix = new Matrix();
	private final float[] values = new float[9];
	/** zoom relative to the fitted picture; 1 = fitted */
	private float zoom = 1f;
	private float lastX;
	private float lastY;
	private float lastCheckX;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public void onLongPress(MotionEvent e) {
				performLongClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (zoom > 1.01f) {
					fit();
				} else {
					zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				}
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// null while ImageView's constructor sets the drawable from XML
		if (matrix != null) {
			fit();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/**
	 * True when the picture is zoomed and can still move for this event (or two fingers are
	 * down), so an outer pager must leave the event to this view.
	 */
	public boolean canMove(MotionEvent ev) {
		if (ev == null) {
			return false;
		}
		if (ev.getPointerCount() > 1) {
			return true;
		}
		if (zoom <= 1.01f) {
			return false;
		}
		float x = ev.getX();
		float dx = x - lastCheckX;
		lastCheckX = x;
		if (ev.getAction() != MotionEvent.ACTION_MOVE || dx == 0) {
			return true;
		}
		Drawable d = getDrawable();
		if (d == null) {
			return false;
		}
		matrix.getValues(values);
		float left = values[Matrix.MTRANS_X];
		float right = left + d.getIntrinsicWidth() * values[Matrix.MSCALE_X];
		return dx > 0 ? left < -0.5f : right > getWidth() + 0.5f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			int up = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(up);
			lastY = event.getY(up);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				float x = event.getX();
				float y = event.getY();
				if (zoom > 1.01f) {
					matrix.postTranslate(x - lastX, y - lastY);
					keepInside();
					setImageMatrix(matrix);
				}
				lastX = x;
				lastY = y;
			}
			break;
		}
		return true;
	}

	private void fit() {
		Drawable d = getDrawable();
		int w = getWidth();
		int h = getHeight();
		matrix.reset();
		zoom = 1f;
		if (d != null && w > 0 && h > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			float dw = d.getIntrinsicWidth();
			float dh = d.getIntrinsicHeight();
			float scale = Math.min(w / dw, h / dh);
			matrix.postScale(scale, scale);
			matrix.postTranslate((w - dw * scale) / 2f, (h - dh * scale) / 2f);
		}
		setImageMatrix(matrix);
	}

	private void zoomBy(float factor, float fx, float fy) {
		float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
		if (target <= 1f) {
			fit();
			return;
		}
		float f = target / zoom;
		zoom = target;
		matrix.postScale(f, f, fx, fy);
		keepInside();
		setImageMatrix(matrix);
	}

	/**
	 * Centres the picture on an axis where it is smaller than the view, and otherwise keeps its
	 * edges from coming inside the view.
	 */
	private void keepInside() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		matrix.getValues(values);
		float w = d.getIntrinsicWidth() * values[Matrix.MSCALE_X];
		float h = d.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
		float dx = correction(values[Matrix.MTRANS_X], w, getWidth());
		float dy = correction(values[Matrix.MTRANS_Y], h, getHeight());
		matrix.postTranslate(dx, dy);
	}

	private static float correction(float start, float size, float view) {
		if (size <= view) {
			return (view - size) / 2f - start;
		}
		if (start > 0) {
			return -start;
		}
		if (start + size < view) {
			return view - (start + size);
		}
		return 0;
	}
}
