/*
 * Stand-in, not part of the app: Amazon's ads SDK registration. It keeps no key and turns on no
 * testing, since no ad is ever fetched. No registry serves this SDK.
 */
package com.amazon.device.ads;

public final class AdRegistration {

	private AdRegistration() {
	}

	public static void setAppKey(String appKey) {
	}

	public static void enableTesting(boolean enable) {
	}
}
