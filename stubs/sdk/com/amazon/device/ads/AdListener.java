/*
 * Stand-in, not part of the app: Amazon's ads SDK listener, with the events the app's screens
 * implement. No registry serves this SDK.
 */
package com.amazon.device.ads;

public interface AdListener {

	void onAdLoaded(Ad ad, AdProperties adProperties);

	void onAdFailedToLoad(Ad ad, AdError error);

	void onAdExpanded(Ad ad);

	void onAdCollapsed(Ad ad);

	void onAdDismissed(Ad ad);
}
