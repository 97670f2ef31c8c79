/*
 * Stand-in for the analytics service of Google Play services, whose package is not served here.
 * It keeps each hit no further than the log.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * The configuration resource is not read: a stand-in tracker sends nowhere.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
