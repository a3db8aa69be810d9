/*
 * Tells the user, once per update, which version the app was updated to. showIfNeeded compares the
 * installed versionCode with the one stored at the previous start and writes the current one back
 * on every run. The static preferences must be set through init before showIfNeeded is first
 * called.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.server.auditor.ssh.client.R;

/**
 * The dialog of the main screen's start: after the app was updated, the version it was updated
 * to. The version last started is kept in the preferences; the first start shows nothing.
 */
public final class StartupDialogs {

    private static final String LAST_VERSION = "startup_last_version_code";

    /**
     * Null until init runs.
     */
    private static SharedPreferences preferences;

    private StartupDialogs() {
    }

    public static void init(SharedPreferences sharedPreferences) {
        preferences = sharedPreferences;
    }

    public static void showIfNeeded(Activity activity) {
        PackageInfo info;
        try {
            info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        // Defaulting to the current code makes the first start compare equal, so it shows no
        // dialog.
        int lastVersion = preferences.getInt(LAST_VERSION, info.versionCode);
        // The store happens before the check, so the dialog shows only on the first start after an
        // update: stored 41, running 42 shows it and stores 42. A downgrade shows nothing.
        preferences.edit().putInt(LAST_VERSION, info.versionCode).apply();
        if (lastVersion < info.versionCode) {
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.startup_updated_message, info.versionName))
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }
}
