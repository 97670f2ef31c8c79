/*
 * Stand-in for the analytics tracker of Google Play services: a hit is written to the log, tagged
 * with the current screen name, and goes no further.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String mScreenName;

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", "screen " + mScreenName + ": " + hit);
    }
}
