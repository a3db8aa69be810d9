/*
 * Fills in the about category when init runs: the version goes into a summary, and three
 * preferences get click listeners that each open an intent built once here.
 */
package com.server.auditor.ssh.client.preferences.categories;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.preferences.AbstractPreferenceHandler;

/**
 * The about category: the app's version, and links to rate the app in the store, to e-mail the
 * support address and to the website.
 */
public class AboutPreferenceHandler extends AbstractPreferenceHandler {

    public AboutPreferenceHandler(Context context, PreferenceCategory category) {
        super(context, category);
    }

    @Override
    protected void init() {
        try {
            // If the package lookup fails, the stack trace is logged and the summary stays as it
            // was.
            findPreference(R.string.settings_key_version).setSummary(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The market scheme needs a store app; without one, the click ends in the toast below.
        link(R.string.settings_key_rate, "Rate", new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName())));
        link(R.string.settings_key_email, "Email", new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + context.getString(R.string.support_email))));
        link(R.string.settings_key_website, "Visit Us", new Intent(Intent.ACTION_VIEW,
                Uri.parse(context.getString(R.string.website_url))));
    }

    private void link(int key, final String label, final Intent intent) {
        // Every click reports its label through trackRateClick, for all three links and not just
        // rating.
        findPreference(key).setOnPreferenceClickListener(preference -> {
            trackRateClick(label);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.settings_no_app, Toast.LENGTH_LONG).show();
            }
            // True marks the click as handled, whether or not an app opened.
            return true;
        });
    }
}
