/*
 * Settings screen built from an XML preference hierarchy, with each category handed to its own
 * handler class. onCreate inflates the hierarchy and then builds one handler per category through
 * CategoryFactory. Only the security handler is stored; it is given a launcher that starts
 * activities from this fragment and gets their results back through onActivityResult. onCreateView
 * resets the hosting activity's floating action controls, and onViewCreated adjusts the preference
 * list view.
 */
package com.server.auditor.ssh.client.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.preference.PreferenceFragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;
import com.server.auditor.ssh.client.preferences.categories.AboutPreferenceHandler;
import com.server.auditor.ssh.client.preferences.categories.NotificationPreferenceHandler;
import com.server.auditor.ssh.client.preferences.categories.SecurityPreferenceHandler;
import com.server.auditor.ssh.client.preferences.categories.SessionPreferenceHandler;
import com.server.auditor.ssh.client.preferences.categories.TerminalPreferenceHandler;
import com.server.auditor.ssh.client.preferences.categories.controls.ShakePreferenceHandler;
import com.server.auditor.ssh.client.preferences.categories.controls.VolumePreferenceHandler;

public class SettingsFragment extends PreferenceFragment implements SelectionActionListener {

    /**
     * Kept so that onActivityResult can forward results to it; assigned in onCreate.
     */
    private SecurityPreferenceHandler securityCategory;

    /**
     * Maps a category key resource to its handler and finds the PreferenceCategory with the same
     * key in this fragment's hierarchy. The hierarchy must already be inflated, or the category
     * found is null. Returns null for a key that matches no case.
     */
    private class CategoryFactory {
        public AbstractPreferenceHandler createCategory(int titleResource) {
            final PreferenceCategory category =
                    (PreferenceCategory) findPreference(getString(titleResource));
            switch (titleResource) {
                case R.string.settings_key_category_terminal:
                    // The terminal handler also receives the activity's support FragmentManager.
                    return new TerminalPreferenceHandler(
                            getActivity(),
                            getActivity().getSupportFragmentManager(),
                            category);
                case R.string.settings_key_category_session:
                    return new SessionPreferenceHandler(getActivity(), category);
                case R.string.settings_key_volume_category:
                    return new VolumePreferenceHandler(getActivity(), category);
                case R.string.settings_key_shake_category:
                    return new ShakePreferenceHandler(getActivity(), category);
                case R.string.settings_key_security_category:
                    return new SecurityPreferenceHandler(getActivity(), category);
                case R.string.settings_key_notication_category:
                    return new NotificationPreferenceHandler(getActivity(), category);
                case R.string.settings_key_about_category:
                    return new AboutPreferenceHandler(getActivity(), category);
            }
            return null;
        }
    }

    @Override
    public int getTitleResId() {
        // Also used in onCreate as the analytics screen name.
        return R.string.preferences;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 re-runs onStart, and codes 1001 to 1004 and 1006 are forwarded to the
        // security handler; any other code is ignored.
        switch (requestCode) {
            case 1:
                onStart();
                break;
            // Results of requests started by the security category
            case 1001:
            case 1002:
            case 1004:
            case 1006:
            case 1003:
                securityCategory.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflation must come before the factory calls, because createCategory looks categories up
        // in this hierarchy.
        addPreferencesFromResource(R.xml.preferences);
        // Shared app settings are reloaded from the stored preferences before any handler is
        // built.
        AppSettings.getInstance().reloadFromPreferences(AppComponent.getInstance().getSharedPreferences());

        CategoryFactory categoryFactory = new CategoryFactory();
        // Constructing a handler runs its init(), so these return values need not be kept.
        categoryFactory.createCategory(R.string.settings_key_category_terminal);
        categoryFactory.createCategory(R.string.settings_key_category_session);
        categoryFactory.createCategory(R.string.settings_key_notication_category);
        categoryFactory.createCategory(R.string.settings_key_volume_category);
        categoryFactory.createCategory(R.string.settings_key_shake_category);
        categoryFactory.createCategory(R.string.settings_key_about_category);

        securityCategory = (SecurityPreferenceHandler)categoryFactory.createCategory(R.string.settings_key_security_category);
        // Starting the activity from the fragment sends its result to this fragment's
        // onActivityResult, which hands it back to the security handler.
        securityCategory.setActivityLauncher(new SecurityPreferenceHandler.ActivityLauncher() {
            @Override
            public void startForResult(Intent intent, int requestCode) {
                startActivityForResult(intent, requestCode);
            }
        });

        Analytics tracker = Analytics.getInstance();
        // Reports the screen name resolved from getTitleResId.
        tracker.sendScreenName(getString(this.getTitleResId()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The menu and button belong to the hosting activity and may be absent, hence the null
        // checks; while settings are shown, the menu is emptied and the button is hidden.
        final FloatingActionMenu menu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if (menu != null) {
            menu.removeAllMenuButtons();
            menu.setIconAnimated(false);
        }
        final FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (fab != null) {
            fab.setImageResource(R.drawable.fab_add);
            // hide(false) hides the button without animation.
            fab.hide(false);
            fab.setEnabled(true);
        }
        container.setBackgroundColor(getResources().getColor(R.color.white));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        (new CategoryFactory()).createCategory(R.string.settings_key_category_account);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // android.R.id.list is the ListView in which PreferenceFragment shows the preferences. Its
        // padding is removed, and nested scrolling is enabled so that it can scroll together with
        // a parent that supports nested scrolling.
        if (getView() != null) {
            View listView = getView().findViewById(android.R.id.list);
            if (listView != null) {
                listView.setPadding(0, 0, 0, 0);
                ViewCompat.setNestedScrollingEnabled(listView, true);
            }
        }
    }
}
