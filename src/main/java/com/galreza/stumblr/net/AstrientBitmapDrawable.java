/*
 * Draws a bitmap as BitmapDrawable does, but skips the draw once the bitmap has been recycled. It
 * also logs any runtime error raised while drawing instead of letting it propagate. The
 * constructors only pass their arguments on.
 */
package com.galreza.stumblr.net;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.InputStream;

public class AstrientBitmapDrawable extends BitmapDrawable {

    public AstrientBitmapDrawable() { super(); }
    public AstrientBitmapDrawable(Bitmap bitmap) { super(bitmap); }
    public AstrientBitmapDrawable(InputStream is) { super(is); }
    public AstrientBitmapDrawable(Resources res, Bitmap bitmap) { super(res, bitmap); }
    public AstrientBitmapDrawable(Resources res, InputStream is) { super(res, is); }
    public AstrientBitmapDrawable(Resources res, String filepath) { super(res, filepath); }
    public AstrientBitmapDrawable(Resources res) { super(res); }
    public AstrientBitmapDrawable(String filepath) { super(filepath); }
    
    @Override
    public void draw(Canvas canvas) {
	    	try {
			// Drawing a recycled bitmap throws, so it is checked first. The catch also covers a
			// bitmap recycled between the check and the draw.
			if (!getBitmap().isRecycled()) {
				super.draw(canvas);
			}
		} catch (RuntimeException e) {
			Log.e("bitmapdrawable", "draw", e);
		}
    }

}
