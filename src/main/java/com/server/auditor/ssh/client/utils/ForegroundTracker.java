package com.server.auditor.ssh.client.utils;

import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.app.TermiusApplication;

/**
 * Counts the live main activities. When the first one is created, the app has come to the
 * foreground, and the time is stored for NetworkUtils.getLastResumeTime; one created again after a
 * configuration change, such as a rotation, is no such return.
 */
public final class ForegroundTracker {

    private static int liveActivities;
    private static boolean recreating;

    private ForegroundTracker() {
    }

    public static synchronized void onActivityCreated() {
        if (liveActivities++ == 0 && !recreating) {
            PreferenceManager.getDefaultSharedPreferences(TermiusApplication.getAppContext()).edit()
                    .putLong(NetworkUtils.LAST_RESUME_TIME, System.currentTimeMillis())
                    .apply();
        }
        recreating = false;
    }

    public static synchronized void onActivityDestroyed(boolean changingConfigurations) {
        if (liveActivities > 0) {
            liveActivities--;
        }
        recreating = changingConfigurations;
    }
}
