// Stand-in for Google Analytics' Tracker (not served by any registry here): logs each setting and
// each hit it is given, with the current screen name; it sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String screenName;

    public void enableExceptionReporting(boolean enabled) {
        Log.i(GoogleAnalytics.TAG, "enableExceptionReporting " + enabled);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        Log.i(GoogleAnalytics.TAG, "enableAdvertisingIdCollection " + enabled);
    }

    public void enableAutoActivityTracking(boolean enabled) {
        Log.i(GoogleAnalytics.TAG, "enableAutoActivityTracking " + enabled);
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Only logs the hit; Google Analytics would dispatch it.
     */
    public void send(Map<String, String> hit) {
        Log.i(GoogleAnalytics.TAG, "send screen=" + screenName + " " + hit);
    }
}
