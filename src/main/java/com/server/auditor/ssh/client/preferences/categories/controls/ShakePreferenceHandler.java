/*
 * Sets up the shake preferences. The action list only reports its changes. Sensitivity is edited
 * in a seek-bar dialog that is built on each click and writes straight to the shared preferences.
 */
package com.server.auditor.ssh.client.preferences.categories.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.SeekBar;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.preferences.AbstractPreferenceHandler;

/**
 * The shake category: what shaking the device does in the terminal, and how hard a shake must be
 * (sensitivity 1 to 100, stored as an int).
 */
public class ShakePreferenceHandler extends AbstractPreferenceHandler {

    public ShakePreferenceHandler(Context context, PreferenceCategory category) {
        super(context, category);
    }

    @Override
    protected void init() {
        findPreference(R.string.settings_key_shake_action).setOnPreferenceChangeListener((preference, value) -> {
            trackSetting("Shake Action", (String) value);
            return true;
        });
        final Preference sensitivity = findPreference(R.string.settings_key_shake_sensitivity);
        // The summary is filled once here from the stored value, or 50 when none is stored, and
        // afterwards is refreshed only by the dialog's OK button.
        sensitivity.setSummary(context.getString(R.string.settings_shake_sensitivity_summary,
                prefs.getInt(sensitivity.getKey(), 50)));
        sensitivity.setOnPreferenceClickListener(preference -> {
            final SeekBar bar = new SeekBar(context);
            // The bar runs 0 to 99 and is shifted by one each way to cover 1 to 100: a stored 50
            // shows as progress 49, and progress 0 saves 1.
            bar.setMax(99);
            bar.setProgress(prefs.getInt(preference.getKey(), 50) - 1);
            new AlertDialog.Builder(context)
                    .setTitle(preference.getTitle())
                    .setView(bar)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        int value = bar.getProgress() + 1;
                        // apply writes asynchronously; the summary and tracking below use the
                        // local value rather than reading the preference back.
                        prefs.edit().putInt(preference.getKey(), value).apply();
                        preference.setSummary(context.getString(R.string.settings_shake_sensitivity_summary, value));
                        trackSetting("Shake Sensitivity", Integer.toString(value));
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            // Returning true marks the click as handled.
            return true;
        });
    }
}
