/*
 * Static wrappers over Analytics.sendNumericEvent. Each builds the event name from a fixed prefix,
 * plus the chosen label for group and tags.
 */
package com.server.auditor.ssh.client.iaas.base;

import com.server.auditor.ssh.client.utils.analytics.Analytics;

/**
 * Sends what an import chose to Analytics: the group and tags chosen (their labels), the number of
 * servers offered and the share imported.
 */
public final class ImportReporter {

    private ImportReporter() {
    }

    public static void reportGroup(String groupLabel, int chosen) {
        // For example, label "custom" with a value of 3 sends the event "Import group custom" with
        // value 3.
        Analytics.getInstance().sendNumericEvent("Import group " + groupLabel, chosen);
    }

    public static void reportTags(String tagsLabel, int tagsSize) {
        Analytics.getInstance().sendNumericEvent("Import tags " + tagsLabel, tagsSize);
    }

    public static void reportTotal(int total) {
        Analytics.getInstance().sendNumericEvent("Import total", total);
    }

    public static void reportPercent(int percent) {
        // The caller computes the percent, and it is sent as given with no range check.
        Analytics.getInstance().sendNumericEvent("Import percent", percent);
    }
}
