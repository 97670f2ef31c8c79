/*
 * Application subclass that stores itself in a static field on creation so getInstance can reach
 * it. It lazily builds a shared Volley request queue and one analytics Tracker per TrackerName.
 */
package com.calvano.readwriteforandroid.services;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.calvano.readwriteforandroid.R;

import java.util.HashMap;

public class ReadAndWriteApplication extends Application {
    private static ReadAndWriteApplication mInstance;
    private RequestQueue mRequestQueue;

    public static synchronized ReadAndWriteApplication getInstance() {
        // This returns null until onCreate has run.
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized so that two callers cannot both create a tracker for the same id.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // Every tracker id is built from the same global_tracker configuration; only the map
            // key differs.
            Tracker t = analytics.newTracker(R.xml.global_tracker);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // The queue is created on the first call from the application context, then reused for
            // every later request.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }
}
