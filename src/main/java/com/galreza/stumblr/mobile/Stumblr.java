/*
 * Application subclass whose only constructor adds no behaviour.
 */
package com.galreza.stumblr.mobile;

import android.app.Application;

public class Stumblr  extends Application {
	public Stumblr() {
		
	}
}
