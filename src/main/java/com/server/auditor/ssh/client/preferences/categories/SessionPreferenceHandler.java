/*
 * Wires three numeric settings in init through the parent's wireNumber. Each gets its preference
 * key, unit text, three numbers and a summary format.
 */
package com.server.auditor.ssh.client.preferences.categories;

import android.content.Context;
import android.preference.PreferenceCategory;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.preferences.AbstractPreferenceHandler;

/**
 * The session category: the SSH keep-alive interval and count and the connection timeout, typed
 * in EditTextPreferenceDialog; new SSH sessions read them.
 */
public class SessionPreferenceHandler extends AbstractPreferenceHandler {

    public SessionPreferenceHandler(Context context, PreferenceCategory category) {
        super(context, category);
    }

    @Override
    protected void init() {
        // The interval and the timeout share the seconds unit and summary and differ only in their
        // numbers; the keep-alive count alone uses the message unit and the count summary.
        wireNumber(R.string.settings_key_keep_alive_interval, R.string.settings_units_seconds, 0, 3600, 60,
                R.string.settings_seconds_summary);
        wireNumber(R.string.settings_key_keep_alive_max_count, R.string.settings_units_messages, 1, 100, 1,
                R.string.settings_count_summary);
        wireNumber(R.string.settings_key_connection_timeout, R.string.settings_units_seconds, 1, 600, 60,
                R.string.settings_seconds_summary);
    }
}
