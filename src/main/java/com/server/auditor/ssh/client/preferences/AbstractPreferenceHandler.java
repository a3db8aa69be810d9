/*
 * Base class for handlers that each wire one PreferenceCategory of the settings screen. It holds
 * the context, the category and the default SharedPreferences. It gives subclasses helpers to find
 * preferences by key resource, validate and store numeric input, show summaries and send settings
 * analytics. wireNumber ties these together by opening EditTextPreferenceDialog on click and
 * passing the typed value through tracking and validateNumber.
 */
package com.server.auditor.ssh.client.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.billing.BillingHelper;

public abstract class AbstractPreferenceHandler {

    protected final SharedPreferences prefs;
    protected final Context context;
    protected final PreferenceCategory category;

    protected AbstractPreferenceHandler(Context context, PreferenceCategory category) {
        this.context = context;
        this.category = category;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // init() runs from this superclass constructor, so when it executes, a subclass's own
        // fields have not yet been assigned by its constructor or initializers; only the three
        // fields set above are ready.
        init();
    }

    protected abstract void init();

    /**
     * Looks only inside this category, by the key string behind the resource id, and returns null
     * if the key is not there.
     */
    protected Preference findPreference(int resId) {
        return category.findPreference(context.getString(resId));
    }

    /**
     * For example, "Theme" becomes "Theme Changed", which trackSetting uses as the analytics
     * action.
     */
    protected String formatChanged(String objectName) {
        return String.format("%s Changed", objectName);
    }

    protected void restoreEditText(EditTextPreference editPref, int defaultValue) {
        final String text = prefs.getString(editPref.getKey(), Integer.toString(defaultValue));
        editPref.getEditText().setText(text);
    }

    protected void updateListSummary(ListPreference listPreference) {
        listPreference.setSummary(listPreference.getEntry());
    }

    /**
     * Reported as a labeled timing with value 0 under the Settings category.
     */
    protected void trackSetting(final String action, final String label) {
        Analytics tracker = Analytics.getInstance();
        tracker.sendLabeledTiming("Settings", formatChanged(action), label, 0);
    }

    protected void trackSetting(String name, boolean purpose) {
        trackSetting(name, purpose ? "On" : "Off");
    }

    /**
     * params must be the String that the dialog passes. Empty or non-integer text, or a value
     * outside the inclusive min..max, shows a toast and returns false without saving. Example with
     * min 1 and max 60: "75" is rejected, while "30" is stored as "30" and the summary becomes the
     * summa format filled with "30".
     */
    protected boolean validateNumber(Preference preference, Object params, int min, int max, int summa) {
        final String value = (String) params;
        if (value.length() == 0) {
            Toast.makeText(context, R.string.invalid_params, Toast.LENGTH_LONG).show();
            return false;
        }
        int parseValue = 0;
        try {
            parseValue = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.invalid_params, Toast.LENGTH_LONG).show();
            return false;
        }
        if (parseValue >= min && parseValue <= max) {
            prefs.edit().putString(preference.getKey(), Integer.toString(parseValue)).apply();
            preference.setSummary(String.format(context.getString(summa), Integer.toString(parseValue)));
            return true;
        }
        Toast.makeText(context, R.string.invalid_params, Toast.LENGTH_LONG).show();
        return false;
    }

    /** A number typed in EditTextPreferenceDialog, kept (as a string) when it is within min..max. */
    protected void wireNumber(int key, final int units, final int min, final int max, final int defaultValue,
                            final int summary) {
        // The summary shows the stored string, or the default until something has been saved.
        Preference preference = findPreference(key);
        preference.setSummary(String.format(context.getString(summary),
                prefs.getString(preference.getKey(), Integer.toString(defaultValue))));
        preference.setOnPreferenceClickListener(clicked -> {
            EditTextPreferenceDialog dialog = new EditTextPreferenceDialog(context, clicked, units, min, max, defaultValue);
            dialog.setChangeListener((changed, value) -> {
                // The value is tracked before validateNumber decides whether to store it.
                trackSetting(changed.getTitle().toString(), (String) value);
                return validateNumber(changed, value, min, max, summary);
            });
            dialog.show();
            // Returning true marks the click as handled.
            return true;
        });
    }

    protected void openBilling() {
        // The context must be an AppCompatActivity, otherwise this cast throws ClassCastException.
        BillingHelper.open((AppCompatActivity) context);
    }

    protected void trackRateClick(String label) {
        Analytics.getInstance()
                .sendLabeledTiming("Settings", "Rate/Email/Visit Us Clicked", label, 0);
    }
}
