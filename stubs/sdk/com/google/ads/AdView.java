/*
 * Stand-in, not part of the app: the old AdMob SDK's banner view. A real, empty view: it shows no
 * ad and makes no network request; the app gives it no listener, so a request ends there.
 * No registry serves this SDK.
 */
package com.google.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {

	public AdView(Context context, AdSize size, String adUnitId) {
		super(context);
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
