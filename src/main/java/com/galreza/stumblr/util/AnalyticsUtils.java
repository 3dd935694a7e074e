/*
 * Wraps the Google Analytics EasyTracker behind one lazily created instance. Creating that
 * instance with a non-null context binds the tracker to the application context. The event, view
 * and exception methods then go through EasyTracker.getTracker(), and the activity methods go
 * through EasyTracker.getInstance(). Every wrapper catches Exception and only logs a warning, so
 * analytics failures do not reach callers, and stopSession does nothing.
 */
package com.galreza.stumblr.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;

public class AnalyticsUtils {

	public static final String CATEGORY_INSTAGRAM = "Instagram";
	public static final String CATEGORY_SUBREDDIT = "Subreddit";
	public static final String CATEGORY_TUMBLR = "Tumblr";
	public static final String CATEGORY_BLOGS = "Blogs";
	public static final String CATEGORY_PHOTOS = "Photos";
	public static final String CATEGORY_POSTS = "Posts";
	public static final String CATEGORY_ACCOUNT = "Account";
	public static final String CATEGORY_SEARCH = "Search";
	public static final String CATEGORY_SYNC = "Sync";
	EasyTracker tracker;

	/**
	 * Only the first call's context is used and later contexts are ignored; a first call with null
	 * creates an instance without starting a session.
	 */
	public static AnalyticsUtils getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AnalyticsUtils(context);
		}
		return sInstance;
	}

	private static final String TAG = "AnalyticsUtils";
	private static AnalyticsUtils sInstance;

	private AnalyticsUtils(Context context) {
		if (context != null) {
			Log.d(TAG, "Initializing Analytics");
			startSession(context);
		}
	}

	public void startSession(Context context) {
		try {
			// The application context is passed so the tracker does not keep the given activity or
			// other short-lived context.
			EasyTracker.getInstance().setContext(context.getApplicationContext());
  	} catch (Exception e) {
      Log.w(TAG, "trackEvent", e);
  	}
	}

	public void trackEvent(String category, String action, String label, long value) {
		try {
			EasyTracker.getTracker().trackEvent(category, action, label, value);
  	} catch (Exception e) {
      Log.w(TAG, "trackEvent", e);
  	}
	}

	public void stopSession() {
	}

	public void startActivity(Activity activity) {
		try {
			EasyTracker.getInstance().activityStart(activity);
  	} catch (Exception e) {
      Log.w(TAG, "startActivity", e);
  	}
	}

	public void stopActivity(Activity activity) {
		try {
			EasyTracker.getInstance().activityStop(activity);
  	} catch (Exception e) {
      Log.w(TAG, "stopActivity", e);
  	}
	}

	public void trackPageView(String path) {
		try {
			EasyTracker.getTracker().trackView(path);
  	} catch (Exception e) {
      Log.w(TAG, "trackPageView", e);
  	}
	}

	public void trackException(String tag, Throwable t, boolean fatal) {
		try {
			EasyTracker.getTracker().trackException(tag, t, fatal);
  	} catch (Exception e) {
      Log.w(TAG, "trackPageView", e);
  	}
	}
}
