/*
 * Runs a two-group purchase-flow experiment whose state lives in shared preferences under one
 * group key holding "a_type", "b_type" or "no_type". assignAbGroup picks a group at random once,
 * resetAbGroup moves the user out of the experiment, and the is* checks re-read the key on every
 * call. The send methods report group assignment, purchases and trial registration as labeled
 * timing events through Analytics, with days since install mapped to a label by getDurationBucket.
 */
package com.server.auditor.ssh.client.utils.analytics;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.utils.NetworkUtils;

import java.util.Locale;
import java.util.Random;

public class AbExperiment {

    @NonNull
    private static String getDurationBucket(long delta) {
        // Bounds are inclusive upper limits: 1 gives "1 day", 8 gives "2 weeks", 62 gives "2
        // months", 63 and above fall through to this default; zero or negative values give "1
        // day".
        String durationBucket = "More than 2 months";
        if (delta <= 1) {
            durationBucket = "1 day";
        } else if (delta <= 7) {
            durationBucket = "1 week";
        } else if (delta <= 14) {
            durationBucket = "2 weeks";
        } else if (delta <= 31) {
            durationBucket = "1 month";
        } else if (delta <= 62) {
            durationBucket = "2 months";
        }

        return durationBucket;
    }

    /**
     * Sends the "Group Assigned" event at most once, guarded by a stored flag.
     */
    public static void sendGroupAssignedOnce() {
        if(AbExperiment.isInAbExperiment()) {
            SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();
            boolean gaEventAlreadyWasSent = preferences.getBoolean("key_purchase_experiment_initial_event_was_sent", false);
            if(!gaEventAlreadyWasSent) {
                String assignedGroup = preferences.getString("key_purchase_flow_a_b_type", "");
                String action = "";
                if(assignedGroup.equals("a_type")) {
                    action = "A";
                } else if(assignedGroup.equals("b_type")) {
                    action = "B";
                } else {
                    return;
                }

                Analytics.getInstance().sendLabeledTiming("Experiment with Onboarding 3.0", "Group Assigned", action, 1);
                // The flag is written only after the event is sent, so later calls skip sending;
                // apply stores it asynchronously.
                preferences.edit().putBoolean("key_purchase_experiment_initial_event_was_sent", true).apply();
            }
        }
    }

    /**
     * Assigns only when the key is missing or empty, so any existing value, including "no_type",
     * is kept; the split is roughly even between the two groups.
     */
    public static void assignAbGroup(SharedPreferences preferences) {
        if(TextUtils.isEmpty(preferences.getString("key_purchase_flow_a_b_type", null))) {
            if (new Random(System.nanoTime()).nextFloat() < 0.5f) {
                preferences.edit().putString("key_purchase_flow_a_b_type", "a_type").apply();
            } else {
                preferences.edit().putString("key_purchase_flow_a_b_type", "b_type").apply();
            }
        }
    }

    public static void sendPurchaseExperimentEvent() {
        // Anyone outside groups A and B, for example after resetAbGroup, is labelled "C", giving
        // the action "Purchase (C)".
        String group = "C";
        if(isGroupA()) {
            group = "A";
        }
        else if(isGroupB()) {
            group = "B";
        }

        String userAction = String.format(Locale.getDefault(), "Purchase (%s)", group);

        Long installationDate = NetworkUtils.getInstallTime(TermiusApplication.getAppContext());
        if(installationDate != null) {
            long timeDiff = System.currentTimeMillis() - installationDate;
            // Days are counted from 1: under 24 hours since install gives 1, and 30 hours gives 1
            // + 1 = 2, since 86400000 ms is one day.
            long dateDiff = 1 + timeDiff / 86400000L;
            String durationBucket = AbExperiment.getDurationBucket(dateDiff);
            Analytics.getInstance().sendLabeledTiming("Experiment with Onboarding 3.0",
                    userAction, durationBucket, dateDiff);
        }
    }

    /**
     * "no_type" is non-empty, so assignAbGroup will not reassign a group afterwards and
     * isInAbExperiment returns false.
     */
    public static void resetAbGroup(SharedPreferences preferences) {
        preferences.edit().putString("key_purchase_flow_a_b_type",
                "no_type").apply();
    }

    /**
     * Acts only for group A users whose trial flag is still true; the event needs a known install
     * time, but the trial flag is cleared either way, so later calls send nothing.
     */
    public static void sendTrialRegisteredEvent() {
        if(AbExperiment.isInAbExperiment() && AbExperiment.isGroupA() && AbExperiment.isFreeTrialAvailable()) {
            SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();
            Long installationDate = NetworkUtils.getInstallTime(TermiusApplication.getAppContext());
            String durationBucket;
            if(installationDate != null) {
                long timeDiff = System.currentTimeMillis() - installationDate;
                long dateTimeDiff = 1 + timeDiff / 86400000L;
                durationBucket = getDurationBucket(dateTimeDiff);

                if(preferences.getBoolean("should_send_sidebar_open_event", false)) {
                    // When the sidebar flag is set, the day bucket is replaced by "On Start" with
                    // a value of 0.
                    durationBucket = "On Start";
                    dateTimeDiff = 0;
                }

                Analytics.getInstance().sendLabeledTiming("Experiment with Onboarding 3.0", "Registered Trial Account", durationBucket, dateTimeDiff);
            }

            preferences.edit().putBoolean("key_purchase_flow_free_trial_available", false).apply();
        }
    }

    public static boolean isFreeTrialAvailable() {

        SharedPreferences prefs = AppComponent.getInstance().getSharedPreferences();
        // The trial flag defaults to true until sendTrialRegisteredEvent stores false.
        boolean freeTrialAvailable = prefs.getBoolean("key_purchase_flow_free_trial_available", true);

        return AbExperiment.isInAbExperiment() && AbExperiment.isGroupA() && freeTrialAvailable;
    }

    public static boolean isInAbExperiment() {

        SharedPreferences prefs = AppComponent.getInstance().getSharedPreferences();

        String group = prefs.getString("key_purchase_flow_a_b_type", null);
        // A missing key gives null and therefore false; only the exact strings "a_type" and
        // "b_type" count as in the experiment.
        return !TextUtils.isEmpty(group) &&
                !"no_type".equals(group) &&
                ("a_type".equals(group) ||
                        "b_type".equals(group));

    }

    public static boolean isGroupA() {

        SharedPreferences prefs = AppComponent.getInstance().getSharedPreferences();
        String group = prefs.getString("key_purchase_flow_a_b_type", null);

        return AbExperiment.isInAbExperiment() && "a_type".equals(group);
    }

    public static boolean isGroupB() {
        SharedPreferences prefs = AppComponent.getInstance().getSharedPreferences();

        String group = prefs.getString("key_purchase_flow_a_b_type", null);

        return AbExperiment.isInAbExperiment() && "b_type".equals(group);
    }
}
