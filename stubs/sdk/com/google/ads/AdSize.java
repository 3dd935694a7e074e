/*
 * Stand-in, not part of the app: the old AdMob SDK's banner sizes, only the one the app asks for.
 * No registry serves this SDK.
 */
package com.google.ads;

public enum AdSize {
	SMART_BANNER
}
