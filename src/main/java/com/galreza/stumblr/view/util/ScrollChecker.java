package com.galreza.stumblr.view.util;

import android.view.MotionEvent;

/**
 * Asked by AstrientViewPager whether it may page on this event, or must leave it to the page.
 */
public interface ScrollChecker {
	boolean shouldScroll(MotionEvent event);
}
