/*
 * Stand-in, not part of the app: Amazon's ads SDK properties of a loaded ad, named by
 * onAdLoaded. No ad loads here, so none is made. No registry serves this SDK.
 */
package com.amazon.device.ads;

public class AdProperties {

	AdProperties() {
	}
}
