package com.lorverio.cloudsearch.net;

import android.os.Build;

/**
 * What the cloud search client tells servers about the device.
 */
public class Session
{
    private static String userAgent;

    /**
     * "Mozilla (appmaker.example; <product>; <brand>; <release>; )", built once.
     */
    public static String getUserAgent()
    {
        if (userAgent == null)
        {
            userAgent = "Mozilla (appmaker.example; " + Build.PRODUCT + "; " + Build.BRAND + "; " + Build.VERSION.RELEASE + "; )";
        }
        return userAgent;
    }
}
