// Stand-in for Crashlytics (not served by any registry here): logs the messages and exceptions it
// is given; it reports nothing.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, TAG, tag + ": " + msg);
    }

    /**
     * Only writes to the log, unlike Crashlytics, which records a non-fatal report.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
