/*
 * Stand-in, not part of the app: Amazon's ads SDK banner view. A real, empty view: it shows no ad
 * and makes no network request. Each loadAd posts, on the main looper, onAdFailedToLoad to the
 * listener set at that time, so the app's own fallback to the other ad view runs.
 * No registry serves this SDK.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener listener;

	public AdLayout(Context context, AdSize size) {
		super(context);
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdTargetingOptions options) {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onAdFailedToLoad(AdLayout.this, new AdError());
				}
			}
		});
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		listener = null;
	}
}
