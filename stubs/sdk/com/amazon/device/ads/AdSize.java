/*
 * Stand-in, not part of the app: Amazon's ads SDK banner sizes, only those the app asks for.
 * No registry serves this SDK.
 */
package com.amazon.device.ads;

public enum AdSize {
	SIZE_320x50,
	SIZE_600x90,
	SIZE_1024x50
}
