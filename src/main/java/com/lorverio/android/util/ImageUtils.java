package com.lorverio.android.util;

import android.graphics.Bitmap;

public class ImageUtils {

	/**
	 * A copy of src with each colour channel reduced to n levels (posterized); alpha is kept.
	 * Null gives null.
	 */
	public static Bitmap decreaseColorDepth(Bitmap src, int n) {
		if (src == null) {
			return null;
		}
		int levels = Math.max(2, n);
		int w = src.getWidth();
		int h = src.getHeight();
		int[] pixels = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int a = p >>> 24;
			int r = quantize((p >> 16) & 0xff, levels);
			int g = quantize((p >> 8) & 0xff, levels);
			int b = quantize(p & 0xff, levels);
			pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
		}
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}

	private static int quantize(int value, int levels) {
		int step = Math.round(value * (levels - 1) / 255f);
		return Math.round(step * 255f / (levels - 1));
	}
}
