/*
 * Marks two one-time analytics events as due on the main screen's first start, keyed on whether
 * the first flag already exists in the default preferences.
 */
package com.server.auditor.ssh.client.utils.setup;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Sets up the app on the main screen's first start: the one-time analytics events (the drawer
 * opened, quick connect opened for the first time) are marked to be sent.
 */
public final class ActivitySetup {

    private ActivitySetup() {
    }

    public static void apply(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The key's presence, not its value, is the marker. Once written, later starts skip this
        // even after the flags are set to false.
        if (!preferences.contains("should_send_sidebar_open_event")) {
            preferences.edit()
                    .putBoolean("should_send_sidebar_open_event", true)
                    .putBoolean("should_send_fist_terminal_connection_event", true)
                    .apply();
        }
    }
}
