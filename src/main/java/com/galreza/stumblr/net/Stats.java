/*
 * Static counters of photo activity; save reports views and previews to analytics and then resets
 * them.
 */
package com.galreza.stumblr.net;

import android.app.Activity;

import com.galreza.stumblr.util.AnalyticsUtils;

public class Stats
{
    public static long views;
    public static long previews;
    public static long downloads;
    public static long uploads;

    public static void save(Activity activity)
    {
        AnalyticsUtils.getInstance(activity).trackEvent("Photos", "Browse", "browse", views);
        AnalyticsUtils.getInstance(activity).trackEvent("Photos", "Browse", "previews", previews);
        // downloads and uploads are neither reported nor reset here, so they keep accumulating.
        views = previews = 0;
    }
}
