/*
 * Puts the same change listener on every preference of the category, so each toggle is reported
 * under its title.
 */
package com.server.auditor.ssh.client.preferences.categories;

import android.content.Context;
import android.preference.PreferenceCategory;

import com.server.auditor.ssh.client.preferences.AbstractPreferenceHandler;

/**
 * The bell category: whether the terminal bell rings, and whether it vibrates and beeps.
 */
public class NotificationPreferenceHandler extends AbstractPreferenceHandler {

    public NotificationPreferenceHandler(Context context, PreferenceCategory category) {
        super(context, category);
    }

    @Override
    protected void init() {
        for (int i = 0; i < category.getPreferenceCount(); i++) {
            category.getPreference(i).setOnPreferenceChangeListener((preference, value) -> {
                // The cast needs every preference here to hold a Boolean, such as a checkbox or
                // switch; any other type would throw ClassCastException.
                trackSetting(preference.getTitle().toString(), (Boolean) value);
                // True lets the new value be saved.
                return true;
            });
        }
    }
}
