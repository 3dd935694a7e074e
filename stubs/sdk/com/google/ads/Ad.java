/*
 * Stand-in, not part of the app: the old AdMob SDK's ad type, as the app's callers use it (the
 * argument of AdListener's events). No registry serves this SDK.
 */
package com.google.ads;

public interface Ad {
}
