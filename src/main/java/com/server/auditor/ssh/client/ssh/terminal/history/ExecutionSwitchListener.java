/*
 * Switch listener that saves the execute setting whenever the user toggles the switch. Storage
 * goes through SnippetsFragment.saveExecuteSetting with the preferences given at construction.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

final class ExecutionSwitchListener implements CompoundButton.OnCheckedChangeListener {
    private final SharedPreferences preferences;

    ExecutionSwitchListener(final SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView,
                                 final boolean isChecked) {
        SnippetsFragment.saveExecuteSetting(preferences, buttonView, isChecked);
    }
}
