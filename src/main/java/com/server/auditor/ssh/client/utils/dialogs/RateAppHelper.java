/*
 * Asks the user to rate the app on the tenth start of the main screen. A counter in the app's
 * SharedPreferences goes up on every call, and the dialog appears only when the counter equals 10.
 * The rate button opens the store page of this package.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;

/**
 * Counts the starts of the main screen and on the tenth asks once to rate the app in the store.
 */
public class RateAppHelper {

    /**
     * Preference key of the start counter.
     */
    private static final String STARTS = "rate_app_starts";

    private final Activity activity;

    public RateAppHelper(Activity activity) {
        this.activity = activity;
    }

    /** True when the question was shown. */
    public boolean showRateDialogIfNeeded() {
        SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();
        // The counter keeps growing past 10, so the question comes exactly once: the 9th call
        // stores 9 and returns false, the 10th stores 10 and shows, and the 11th stores 11 and
        // returns false.
        int starts = preferences.getInt(STARTS, 0) + 1;
        preferences.edit().putInt(STARTS, starts).apply();
        if (starts != 10) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.rate_app_message)
                .setPositiveButton(R.string.rate_app_rate, (dialog, which) -> {
                    try {
                        // The market: scheme is handled by a store app, and the page is picked by
                        // this app's package name.
                        activity.startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException ignored) {
                        // No store application is installed to open the link.
                    }
                })
                .setNegativeButton(R.string.rate_app_not_now, null)
                .show();
        // True once the dialog is shown, whichever button the user later picks.
        return true;
    }
}
