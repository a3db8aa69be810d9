/*
 * Sets up the terminal preference screen: the two numeric entries go through the shared wireNumber
 * helper, the colour scheme list is filled from the emulator library's scheme names, and two
 * change listeners report choices through trackSetting. The autocomplete listener can refuse a
 * change and open billing instead.
 */
package com.server.auditor.ssh.client.preferences.categories;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.support.v4.app.FragmentManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.preferences.AbstractPreferenceHandler;
import com.valmenex.terminal.colors.ColorSchemes;

/**
 * The terminal category: font size and scrollback (typed in EditTextPreferenceDialog), colour
 * scheme, theme, terminal type, keyboard shortcuts, autocomplete in new sessions (a pro feature),
 * running chosen snippets and keeping the screen on. New sessions read them.
 */
public class TerminalPreferenceHandler extends AbstractPreferenceHandler {

    public TerminalPreferenceHandler(Context context, FragmentManager fragmentManager, PreferenceCategory category) {
        super(context, category);
    }

    @Override
    protected void init() {
        // Font size and scrollback use the same numeric wiring, each with its own units and
        // summary strings.
        wireNumber(R.string.settings_key_font_size, R.string.settings_units_pt, 2, 72, 8,
                R.string.settings_font_size_summary);
        wireNumber(R.string.settings_key_back_buffer, R.string.settings_units_lines, 100, 10000, 1000,
                R.string.settings_back_buffer_summary);

        ListPreference colorScheme = (ListPreference) findPreference(R.string.settings_key_color_scheme);
        // Entries and entry values are the same names, so the stored value is the scheme name
        // itself.
        String[] names = ColorSchemes.schemeNames.toArray(new String[0]);
        colorScheme.setEntries(names);
        colorScheme.setEntryValues(names);
        // With no stored value yet, the default scheme is stored so the list shows a selection.
        if (colorScheme.getValue() == null) {
            colorScheme.setValue(ColorSchemes.getDefaultColorScheme());
        }
        colorScheme.setOnPreferenceChangeListener((preference, value) -> {
            trackSetting("Color Scheme", (String) value);
            return true;
        });

        findPreference(R.string.settings_key_enable_ac_for_new_connection).setOnPreferenceChangeListener((preference, value) -> {
            // The check ignores the new value, so without autocomplete enabled in the app settings
            // even unchecking is refused. Returning false keeps the old state.
            if (!AppSettings.getInstance().isAutocompleteEnabled()) {
                openBilling();
                return false;
            }
            trackSetting("Autocomplete", (Boolean) value);
            return true;
        });
    }
}
