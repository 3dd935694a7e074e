package com.galreza.stumblr.mobile;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
