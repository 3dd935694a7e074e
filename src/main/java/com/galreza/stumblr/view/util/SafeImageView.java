/*
 * Draws like a plain ImageView, but any Throwable raised while drawing is caught instead of
 * crashing the draw pass. The error is logged and then reported through the analytics helper.
 */
package com.galreza.stumblr.view.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.galreza.stumblr.util.AnalyticsUtils;

public class SafeImageView extends ImageView {

	public SafeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SafeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SafeImageView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
		} catch(Throwable t) {
			Log.e("ImageView", "draw", t);
			Context context = getContext();
			if (context!=null) {
				try {
					// The report has its own catch, so a failure inside analytics cannot escape
					// onDraw either.
					AnalyticsUtils.getInstance(context).trackException(context.toString(), t, false);
				} catch(Throwable t2) {
					Log.e("ImageView", "draw", t2);
				}
			}			
		}
	}
	
}
