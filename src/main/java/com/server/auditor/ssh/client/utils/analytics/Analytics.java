/*
 * Sends screen views and events to Google Analytics through a single Tracker, tagging hits with
 * custom dimensions for time since install and account type, plus a numeric user id when one is
 * known. getInstance returns one of two lazily created static instances: the tracking one or a
 * no-op subclass whose send methods have empty bodies. sendBucketedTiming and sendTiming reduce a
 * duration to a scale label and a unit count, then delegate to sendLabeledTiming, which builds and
 * sends the event.
 */
package com.server.auditor.ssh.client.utils.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.utils.NetworkUtils;
import com.server.auditor.ssh.client.duration.DurationScale;
import com.server.auditor.ssh.client.duration.ScaleFormatter;

public class Analytics {

    /**
     * Stays empty until refreshUserId finds a stored id for a premium account; once set it is
     * never cleared.
     */
    private String userId = "";

    /**
     * Static synchronization ensures each lazily created instance is built only once across
     * threads.
     */
    public static synchronized Analytics getInstance() {
        SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();
        boolean sendingEnabledDefaultValue = true;
        preferences.getBoolean(TermiusApplication.getAppContext().getString(R.string.settings_key_enable_sending_ga), sendingEnabledDefaultValue);
        AppSettings.getInstance().isPremium();
        // Sending is switched off: the no-op instance is always returned
        if (true) {
            if (disabledInstance == null) {
                disabledInstance = new NoOpAnalytics();
            }
            return disabledInstance;
        }
        // The tracking instance is created on first use with the application context, and its user
        // id is re-checked on every call.
        if (instance == null) {
            instance = new Analytics(TermiusApplication.getAppContext());
        }

        instance.refreshUserId();
        return instance;
    }

    private static Analytics instance;
    private static Analytics disabledInstance;

    private Tracker tracker;

    private void refreshUserId() {
        // Loads only while no id is cached and the account is premium; the stored int is turned
        // into its decimal string, and a missing key leaves the id empty.
        if(TextUtils.isEmpty(userId) && AppSettings.getInstance().isPremium()) {
            SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();

            if(preferences.contains("user_id_key")) {
                userId = "" + preferences.getInt("user_id_key", 0);
            }
        }
    }

    private Analytics(Context context) {
        // A null context leaves tracker null; the no-op subclass passes null and never reaches the
        // tracker.
        if (context != null) {
            tracker = GoogleAnalytics.getInstance(context)
                    .newTracker(context.getResources().getString(R.string.ga_trackingId));
        }
    }

    private String getAccountType() {
        return AppSettings.getInstance().isPremium() ? "Premium" : "Regular" ;
    }

    private String getUsageDuration() {
        // Falls back to "Undefined" when the install time is unknown; otherwise the elapsed
        // milliseconds are formatted at the scale chosen for that value.
        String value = "Undefined";
        Long installedTime = NetworkUtils.getInstallTime(TermiusApplication.getAppContext());
        if (installedTime != null) {
            Long diff = System.currentTimeMillis() - installedTime;
            DurationScale scale = ScaleFormatter.scaleFor(diff);
            ScaleFormatter formatter = new ScaleFormatter(scale);
            value = formatter.format(diff);
        }
        return value;
    }

    public void sendScreenName(final String names) {
        // The screen name is stored on the shared tracker and then read by the send, so both steps
        // run under this instance's lock.
        synchronized (this) {
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(1, getUsageDuration())
                    .setCustomDimension(2, getAccountType());

            if (!TextUtils.isEmpty(userId)) {
                builder.setCustomDimension(5, userId);
            }
            tracker.setScreenName(names);
            tracker.send(builder.build());
        }
    }

    public void sendNumericEvent(final String name, final int value) {
        synchronized (this) {
            HitBuilders.EventBuilder arg;
            // The value travels three ways, as custom metric 1, as the string in dimension 3 and
            // as the event value, with the name in dimension 4; no category or action is set.
            arg = new HitBuilders.EventBuilder()
                    .setCustomMetric(1, value)
                    .setCustomDimension(3, "" + value)
                    .setCustomDimension(4, name)
                    .setValue(value);

            if(!TextUtils.isEmpty(userId)) {
                arg.setCustomDimension(5, userId);
            }

            tracker.send(arg.build());
        }
    }

    public synchronized void sendBucketedTiming(final String category, String name, long time) {
        // The scale is picked from the duration itself, so each value is labelled in the unit that
        // fits it.
        DurationScale scale = ScaleFormatter.scaleFor(time);
        sendTiming(category, name, scale, time);
    }

    public synchronized void sendTiming(String category, String name, DurationScale scale, long time) {
        ScaleFormatter formatter = new ScaleFormatter(scale);
        // The label is the formatted text, while the event value is the count in the scale's
        // units.
        sendLabeledTiming(category, name, formatter.format(time), formatter.toUnits(time));
    }

    public synchronized void sendLabeledTiming(String category, String name, String label, long time) {
        HitBuilders.EventBuilder arg;
        arg = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(name)
                .setLabel(label)
                .setValue(time)
                .setCustomDimension(1, getUsageDuration())
                .setCustomDimension(2, getAccountType());
        // Dimension 5 is added only once refreshUserId has found an id.
        if(!TextUtils.isEmpty(userId)) {
            arg.setCustomDimension(5, userId);
        }
        tracker.send(arg.build());
    }

    /**
     * Built with a null context, so tracker stays null; each of the five public send methods is
     * overridden to do nothing.
     */
    private static class NoOpAnalytics extends Analytics {

        private NoOpAnalytics() {
            super(null);
        }

        @Override
        public void sendScreenName(String names) {
            synchronized (this) {

            }
        }

        @Override
        public void sendNumericEvent(String name, int value) {
            synchronized (this) {

            }
        }

        @Override
        public synchronized void sendBucketedTiming(String category, String name, long time) {

        }

        @Override
        public synchronized void sendTiming(String category, String name, DurationScale scale, long time) {

        }

        @Override
        public synchronized void sendLabeledTiming(String category, String name, String label, long time) {

        }
    }

}
