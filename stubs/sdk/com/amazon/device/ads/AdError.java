/*
 * Stand-in, not part of the app: Amazon's ads SDK error, handed to onAdFailedToLoad. The app
 * reads nothing from it. No registry serves this SDK.
 */
package com.amazon.device.ads;

public class AdError {

	AdError() {
	}
}
