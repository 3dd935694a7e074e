/*
 * Stand-in, not part of the app: the Aviary editor's tool names, as the app lists them in the
 * "tools-list" extra. No registry serves this SDK.
 */
package com.aviary.android.feather.library.filters;

public class FilterLoaderFactory {

	public enum Filters {
		EFFECTS,
		DRAWING,
		TEXT,
		MEME,
		ENHANCE,
		COLOR_SPLASH,
		TILT_SHIFT,
		CROP,
		BRIGHTNESS,
		CONTRAST,
		SATURATION,
		SHARPNESS,
		COLORTEMP,
		RED_EYE,
		WHITEN,
		ADJUST,
		BORDERS,
		BLEMISH
	}
}
