/*
 * Reports every change in the volume keys category under the changed preference's title.
 */
package com.server.auditor.ssh.client.preferences.categories.controls;

import android.content.Context;
import android.preference.PreferenceCategory;

import com.server.auditor.ssh.client.preferences.AbstractPreferenceHandler;

/**
 * The volume keys category: what the volume up and down keys do in the terminal (a key shortcut
 * label, "Disabled" leaving them to the volume).
 */
public class VolumePreferenceHandler extends AbstractPreferenceHandler {

    public VolumePreferenceHandler(Context context, PreferenceCategory category) {
        super(context, category);
    }

    @Override
    protected void init() {
        // Every child gets the same listener, so each must store a String value, or the cast
        // throws. Returning true lets the new value be saved.
        for (int i = 0; i < category.getPreferenceCount(); i++) {
            category.getPreference(i).setOnPreferenceChangeListener((preference, value) -> {
                trackSetting(preference.getTitle().toString(), (String) value);
                return true;
            });
        }
    }
}
