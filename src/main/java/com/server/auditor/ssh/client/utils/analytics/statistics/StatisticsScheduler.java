/*
 * Sends usage counts through Analytics, each throttled by its own timestamp in the default
 * SharedPreferences. Both public methods ask isDue, which both checks and records the send time,
 * and they send only when it says yes. The counts are read from the database adapters at the
 * moment of sending.
 */
package com.server.auditor.ssh.client.utils.analytics.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.utils.analytics.Analytics;

/**
 * Sends the usage statistics (the number of hosts, of shortcut key groups) through Analytics at
 * most once per interval; the time of the last send is kept under the given preference key.
 */
public class StatisticsScheduler {

    /**
     * Default preferences of the given context; every key passed in is stored here.
     */
    private final SharedPreferences preferences;

    public StatisticsScheduler(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void scheduleStatistics(long interval, String key) {
        if (isDue(interval, key)) {
            Analytics.getInstance().sendNumericEvent("Hosts",
                    AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter().size());
        }
    }

    public void scheduleShortcutStatistics(long interval, String key) {
        if (isDue(interval, key)) {
            Analytics.getInstance().sendNumericEvent("Shortcut Groups",
                    AppComponent.getInstance().getShortcutsTrainDBAdapter().getGroups().size());
        }
    }

    /**
     * A key never written reads as 0, so the first call is due. With an interval of one day, a
     * call an hour after the last recorded send returns false.
     */
    private boolean isDue(long interval, String key) {
        long now = System.currentTimeMillis();
        if (now - preferences.getLong(key, 0) < interval) {
            return false;
        }
        // The new time is recorded before the event is sent. A later call within the interval is
        // skipped even if that send fails.
        preferences.edit().putLong(key, now).apply();
        return true;
    }
}
