package com.galreza.stumblr.view.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

/**
 * A ViewPager that pages only when its ScrollChecker allows it, so a zoomed picture on the page
 * can be panned instead.
 */
public class AstrientViewPager extends ViewPager {

	private ScrollChecker scrollChecker;

	public AstrientViewPager(Context context) {
		super(context);
	}

	public AstrientViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollChecker(ScrollChecker scrollChecker) {
		this.scrollChecker = scrollChecker;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (scrollChecker != null && !scrollChecker.shouldScroll(ev)) {
			return false;
		}
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// ViewPager loses track of a pointer in some multi-touch sequences
			Log.e("viewpager", "intercept", e);
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (scrollChecker != null && !scrollChecker.shouldScroll(ev)) {
			return false;
		}
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			Log.e("viewpager", "touch", e);
			return false;
		}
	}
}
