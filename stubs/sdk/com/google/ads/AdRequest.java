/*
 * Stand-in, not part of the app: the old AdMob SDK's ad request. The app builds an empty one and
 * names ErrorCode only as a type in its listener events. No registry serves this SDK.
 */
package com.google.ads;

public class AdRequest {

	public enum ErrorCode {
	}
}
