/*
 * A static counter shared by all main activities and guarded by the class lock. It stays balanced
 * only if every activity makes one create call and one destroy call.
 */
package com.server.auditor.ssh.client.utils;

import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.app.TermiusApplication;

/**
 * Counts the live main activities. When the first one is created, the app has come to the
 * foreground, and the time is stored for NetworkUtils.getLastResumeTime.
 */
public final class ForegroundTracker {

    private static int liveActivities;

    private ForegroundTracker() {
    }

    public static synchronized void onActivityCreated() {
        // The post-increment compares the old count, so only the step from 0 to 1 writes the time;
        // apply saves it without blocking.
        if (liveActivities++ == 0) {
            PreferenceManager.getDefaultSharedPreferences(TermiusApplication.getAppContext()).edit()
                    .putLong(NetworkUtils.LAST_RESUME_TIME, System.currentTimeMillis())
                    .apply();
        }
    }

    public static synchronized void onActivityDestroyed() {
        // The count never drops below zero, so an extra destroy cannot make the next create skip
        // the write.
        if (liveActivities > 0) {
            liveActivities--;
        }
    }
}
