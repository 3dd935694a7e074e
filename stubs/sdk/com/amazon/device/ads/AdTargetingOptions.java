/*
 * Stand-in, not part of the app: Amazon's ads SDK targeting options; the app passes an empty one
 * to AdLayout.loadAd. No registry serves this SDK.
 */
package com.amazon.device.ads;

public class AdTargetingOptions {
}
