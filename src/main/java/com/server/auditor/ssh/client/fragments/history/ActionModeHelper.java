/*
 * Holds the one ActionMode of a list screen so its fragment can ask whether selection is active
 * and end it. The callback must call createActionMode when the mode is created and reset when it
 * is destroyed, or the field falls out of step.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;

import com.server.auditor.ssh.client.utils.ThemeManager;

/**
 * Keeps a list's selection action mode: starts it, fills its menu in the selection colours and
 * forgets it once it has ended.
 */
public class ActionModeHelper {
    private ActionMode actionMode;

    public void startActionMode(AppCompatActivity activity, ActionMode.Callback callback) {
        actionMode = activity.startSupportActionMode(callback);
    }

    /** For the callback's onCreateActionMode: inflates the menu (none for 0) and colours the bar. */
    public boolean createActionMode(Activity activity, ActionMode mode, Menu menu, int menuRes) {
        // Recording the mode here too means isActionModeStarted is true as soon as the menu
        // exists.
        actionMode = mode;
        if (menuRes != 0) {
            mode.getMenuInflater().inflate(menuRes, menu);
        }
        ThemeManager.setActionBarStyle(activity, ThemeManager.ActionBarStyle.Selection);
        // Returning true lets the mode be created, as ActionMode.Callback requires.
        return true;
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    public boolean isActionModeStarted() {
        return actionMode != null;
    }

    public void finishActionMode() {
        if (actionMode != null) {
            // The field stays set until reset runs.
            actionMode.finish();
        }
    }

    /** For the callback's onDestroyActionMode. */
    public void reset() {
        actionMode = null;
    }
}
