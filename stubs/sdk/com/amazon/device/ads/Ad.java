/*
 * Stand-in, not part of the app: Amazon's ads SDK ad type, the argument of AdListener's events.
 * No registry serves this SDK.
 */
package com.amazon.device.ads;

public interface Ad {
}
