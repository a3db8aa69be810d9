package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics, which no registry serves: keeps nothing and sends nothing. A logged
 * exception only goes to the Android log.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }
}
