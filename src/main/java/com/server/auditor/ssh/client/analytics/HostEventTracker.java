/*
 * Records one-time "first" milestones in the "Hosts" analytics category, along with simple session
 * and OS labels. The app's SharedPreferences serve both as gate flags and as stored timestamps
 * shared between methods. logFirstSshHostCreated writes "first_ssh_host_id" and
 * "first_ssh_host_created_time", which logFirstHostConnected later needs. logFirstGroupCreated
 * writes "first_group_created_time", which logFirstHostAddedToGroup needs. Each milestone flips
 * its flag after sending, so it reports once. When a needed value is missing, nothing is sent and
 * the flags stay as they were, so a later call can try again.
 */
package com.server.auditor.ssh.client.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.hostlist.BaseHostsFragment;
import com.server.auditor.ssh.client.utils.NetworkUtils;
import com.server.auditor.ssh.client.utils.analytics.Analytics;

import java.util.List;

public class HostEventTracker {

    /**
     * Proceeds only when the send flag is true, no first host id is stored yet, and no other
     * non-deleted host has an SSH config. The loop skips hostId so the new host does not count
     * against itself. The elapsed time is measured from a "first_ssh_host_created_time" that must
     * already be stored with a value above 0; otherwise nothing is sent or saved.
     */
    public static void logFirstSshHostCreated(long hostId) {
        SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();
        if (!preferences.getBoolean("should_send_fist_host_event", false)) return;

        boolean isFirst = preferences.getInt("first_ssh_host_id", -1) == -1;
        List<HostDBModel> hosts = AppComponent.getInstance().getHostsDBAdapter().getItemListWhichNotDeleted();

        for (HostDBModel host : hosts) {
            if (host.getIdInDatabase() != hostId) {
                if (host.hasSshConfig()) {
                    isFirst = false;
                    break;
                }
            }
        }

        if (isFirst) {
            long currentTimeMillis = System.currentTimeMillis();
            long firstHostTime = preferences.getLong("first_ssh_host_created_time", 0);
            if (firstHostTime > 0) {
                Analytics.getInstance().sendBucketedTiming("Hosts", "Time Before Created First Host", currentTimeMillis - firstHostTime);
                // Overwrites the stored time with now, which becomes the start point that
                // logFirstHostConnected measures from.
                preferences
                        .edit()
                        .putInt("first_ssh_host_id", (int) hostId)
                        .putLong("first_ssh_host_created_time", currentTimeMillis)
                        .putBoolean("should_send_fist_host_event", false)
                        .apply();
            }
        }
    }

    /**
     * Measures from the install time given by NetworkUtils; a null install time sends nothing and
     * leaves the flag set. On success the current time is stored as the start point for
     * logFirstHostAddedToGroup.
     */
    public static void logFirstGroupCreated(Context context) {
        SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();
        if (!preferences.getBoolean("should_send_first_group_created_event", false)) return;
        Long installTime = NetworkUtils.getInstallTime(context);
        if (installTime != null) {
            long currentTimeMillis = System.currentTimeMillis();
            long timeBetweenInstallAndCreatingGroup = currentTimeMillis - installTime;
            Analytics.getInstance().sendBucketedTiming("Hosts", "First Group Created Time", timeBetweenInstallAndCreatingGroup);
            preferences
                    .edit()
                    .putBoolean("should_send_first_group_created_event", false)
                    .putLong("first_group_created_time", System.currentTimeMillis())
                    .apply();
        }
    }

    public static void logFirstHostAddedToGroup(GroupDBModel groupDBModel) {
        SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();
        // Sends only when the milestone is not yet marked, a first group time exists, and a group
        // is given. For example, a group created at 1,000,000 ms and a host added at 1,060,000 ms
        // gives 60,000 ms.
        if (!preferences.getBoolean("first_host_added_to_group", false) && preferences.getLong("first_group_created_time", 0) != 0 && groupDBModel != null) {
            long firstGroupCreatedTime = preferences.getLong("first_group_created_time", 0);
            long currentTimeMillis = System.currentTimeMillis();
            long timeBetweenCreatingGroupAndAddingHostToGroup = currentTimeMillis - firstGroupCreatedTime;
            Analytics.getInstance().sendBucketedTiming("Hosts", "First Host Added To Group", timeBetweenCreatingGroupAndAddingHostToGroup);
            preferences
                    .edit()
                    .putBoolean("first_host_added_to_group", true)
                    .apply();
        }
    }

    public static void logSessionClosedFromToolbar() {
        Analytics.getInstance().sendLabeledTiming("Hosts",
                "Session Closed",
                "Close from toolbar",
                0);

    }

    public static void logSessionClosedAllFromHostItem() {
        Analytics.getInstance().sendLabeledTiming("Hosts",
                "Session Closed",
                "Close all from host item",
                0);
    }

    /**
     * A null fragment sends nothing. Otherwise the label depends on whether the fragment currently
     * has a group.
     */
    public static void logSessionStarted(BaseHostsFragment fragment) {
        if (fragment != null) {
            String labeledTiming;
            if (fragment.getGroup() != null) {
                labeledTiming = "Host is in group";
            } else {
                // The label uses the typographic apostrophe U+2019, so it differs from the same
                // text typed with a plain apostrophe.
                labeledTiming = "Host isn\u2019t in group";
            }

            Analytics.getInstance().sendLabeledTiming("Hosts",
                    "Session Started",
                    labeledTiming,
                    0);
        }
    }

    public static void logOsType(String osType) {
        Analytics.getInstance().sendLabeledTiming("Hosts",
                "OS Type",
                osType,
                0);
    }

    public static void logFirstHostConnected(long hostId) {
        SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();
        int firstSshHostId = preferences.getInt("first_ssh_host_id", -1);
        long currentTimeMillis = System.currentTimeMillis();
        // Defaulting to the current time makes a missing key equal currentTimeMillis, which the
        // third condition below then rejects.
        long firstSshHostCreatedTime = preferences.getLong("first_ssh_host_created_time", currentTimeMillis);
        // The int id is widened to long for the comparison. For example, a host created at 5,000
        // ms and connected at 65,000 ms gives 60,000 ms.
        if (firstSshHostId != -1 && hostId == firstSshHostId
                && firstSshHostCreatedTime != currentTimeMillis
                && !preferences.getBoolean("first_host_opened", false)) {
            long timeBeforeConnectedToFirstCreatedHost = currentTimeMillis - firstSshHostCreatedTime;
            Analytics.getInstance().sendBucketedTiming("Hosts",
                    "Time Before Connected To First Created Host",
                    timeBeforeConnectedToFirstCreatedHost);
            preferences
                    .edit()
                    .putBoolean("first_host_opened", true)
                    .apply();
        }
    }

    /**
     * A true flag means the first edit was already reported. A null install time sends nothing, so
     * a later edit can still report.
     */
    public static void logHostEdited(Context context) {
        SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();
        boolean isEdited = preferences.getBoolean("first_time_edit_host", false);
        if (isEdited) return;
        Long installTime = NetworkUtils.getInstallTime(context);
        if (installTime != null) {
            long currentTimeMills = System.currentTimeMillis();
            long timeBeforeInstallAndFirstEdit = currentTimeMills - installTime;
            Analytics.getInstance().sendBucketedTiming("Hosts", "Time Before Edited Host First Time", timeBeforeInstallAndFirstEdit);
            preferences
                    .edit()
                    .putBoolean("first_time_edit_host", true)
                    .apply();
        }
    }

}
