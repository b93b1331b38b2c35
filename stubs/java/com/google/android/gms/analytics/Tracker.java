// Stand-in for the analytics SDK's Tracker: each hit is written to the log (tag "Tracker")
// with the property id and screen name added; nothing is sent while the app is opted out.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private final GoogleAnalytics analytics;
    private final String propertyId;
    private String screenName;
    private int hitCount;

    Tracker(GoogleAnalytics analytics, String propertyId) {
        this.analytics = analytics;
        this.propertyId = propertyId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        if (analytics.getAppOptOut()) {
            Log.d(TAG, "Opted out, hit not sent");
            return;
        }
        Map<String, String> hit = new LinkedHashMap<String, String>(params);
        hit.put("&tid", propertyId);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        hitCount++;
        analytics.hitSent();
        Log.i(TAG, "Hit " + hitCount + ": " + hit);
    }
}
