// Stand-in for the analytics SDK's GoogleAnalytics: hands out trackers that write their hits to
// the log, holds the opt-out switch and counts hits until the next dispatch.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    private static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics instance;

    private boolean appOptOut;
    private int undispatchedHits;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    public Tracker newTracker(String propertyId) {
        return new Tracker(this, propertyId);
    }

    public synchronized void dispatchLocalHits() {
        Log.i(TAG, "Dispatched " + undispatchedHits + " hits");
        undispatchedHits = 0;
    }

    synchronized void hitSent() {
        undispatchedHits++;
    }
}
