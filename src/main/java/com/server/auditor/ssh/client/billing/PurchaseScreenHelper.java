/*
 * Decides whether a non-premium user is due for the purchase onboarding screen and opens it when
 * due. It is due when more than 30 days have passed since the app was first installed and more
 * than 30 days since the screen was last shown, a time kept in default shared preferences.
 * showPurchaseScreenIfDue returns whether it opened the screen; premium users and a failed package
 * lookup always give false.
 */
package com.server.auditor.ssh.client.billing;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;

public class PurchaseScreenHelper {
    private final AppCompatActivity activity;
    private final SharedPreferences preferences;

    public PurchaseScreenHelper(AppCompatActivity activity) {
        this.activity = activity;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private void openOnboarding() {
        OnboardingActivity.start(activity, 2);
    }

    public boolean showPurchaseScreenIfDue() {
        boolean dueDate = false;
        AppSettings settings = AppSettings.getInstance();
        if (!settings.isPremium()) {
            PackageManager packageManager = activity.getPackageManager();

            long installedAt = 0;

            try {
                installedAt = packageManager.getPackageInfo(activity.getPackageName(), 0).firstInstallTime;

                // The 30l factor makes the product long: 86,400,000 ms per day times 30 is
                // 2,592,000,000, which is beyond int range.
                long montsInms = 1000 * 60 * 60 * 24 * 30l;
                long timeFromInstall = System.currentTimeMillis() - installedAt;

                if (timeFromInstall > montsInms){
                    //1min = 60 second = 60 000 mills
                    //1 hours = 60 * 60 secoods = 3 600 000 mills
                    //1 day = 24 * 60 * 60 seconds = 86 400 000 mills
                    //1 month = 30 * 86 400 000 = 2 592 000 000 mills
                    long lastShow = preferences.getLong("date_shown_purchase_screen", 0);
                    // A screen never shown before has lastShow 0, so the difference is the full
                    // current epoch time and passes the check as soon as the install is over 30
                    // days old.
                    long diffFromShow = System.currentTimeMillis() - lastShow;
                    if (diffFromShow > montsInms) {
                        // The show time is saved before opening, so calls within the next 30 days
                        // return false.
                        preferences.edit().putLong("date_shown_purchase_screen", System.currentTimeMillis()).apply();
                        openOnboarding();
                        dueDate = true;
                    }
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return dueDate;
    }
}
