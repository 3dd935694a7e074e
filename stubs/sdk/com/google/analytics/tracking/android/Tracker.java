/*
 * Stand-in, not part of the app: Google Analytics v2's tracker, as EasyTracker.getTracker() hands
 * it out. It records nothing, sends nothing and never throws. No registry serves this SDK.
 */
package com.google.analytics.tracking.android;

public class Tracker {

	Tracker() {
	}

	public void trackEvent(String category, String action, String label, long value) {
	}

	public void trackView(String appScreen) {
	}

	public void trackException(String description, Throwable t, boolean fatal) {
	}
}
