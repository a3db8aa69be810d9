/*
 * Adds the sort item to a list screen's menu and, through showSortDialog, lets the user pick an
 * order. Each screen passes its own preference key, so lists keep separate orders. A pick that
 * differs from the stored one is saved by enum name, and then SortChangeCallback tells the screen
 * to reload.
 */
package com.server.auditor.ssh.client.utils.sort;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;

import com.server.auditor.ssh.client.R;

/**
 * The sort item of a list screen's menu and its dialog. The order picked is stored by name under
 * the screen's own key in the default preferences, and the screen is told to reload.
 */
public class SortMenuController {

    /**
     * Used when nothing is stored yet under the screen's key.
     */
    public static final SnippetSortType DEFAULT_SORT_TYPE = SnippetSortType.ByName;

    /**
     * Run after the new order is stored, so the reload reads the new value.
     */
    public interface SortChangeCallback {
        void onSortChanged();
    }

    private final SharedPreferences preferences;
    private final String preferenceKey;
    private final SortChangeCallback callback;

    public SortMenuController(Context context, String preferenceKey, SortChangeCallback callback) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.preferenceKey = preferenceKey;
        this.callback = callback;
    }

    /**
     * Adds the sort item (R.id.sort_type); the screen opens the dialog when it is picked.
     */
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sort_menu, menu);
    }

    /**
     * Shows the orders with the stored one checked. Picking another one stores it and tells the
     * screen; picking the checked one only closes the dialog.
     */
    public void showSortDialog(Context context) {
        final SnippetSortType[] types = SnippetSortType.values();
        // Labels must stay in the enum's order and count, because which indexes both arrays; a new
        // constant without a label here would never be offered.
        String[] labels = {context.getString(R.string.sort_by_name), context.getString(R.string.sort_by_date)};
        // The stored string must match a constant name exactly, or valueOf throws
        // IllegalArgumentException.
        final SnippetSortType current = SnippetSortType.valueOf(
                preferences.getString(preferenceKey, DEFAULT_SORT_TYPE.name()));
        new AlertDialog.Builder(context)
                .setTitle(R.string.sort_title)
                .setSingleChoiceItems(labels, current.ordinal(), (dialog, which) -> {
                    // Any pick closes the dialog, whether or not it changes the order.
                    dialog.dismiss();
                    // Compared with the order read when the dialog opened, so picking the checked
                    // one stores nothing and no reload happens.
                    if (types[which] != current) {
                        preferences.edit().putString(preferenceKey, types[which].name()).apply();
                        callback.onSortChanged();
                    }
                })
                .show();
    }
}
