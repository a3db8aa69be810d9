/*
 * Static helpers that reach the soft keyboard through the activity's InputMethodManager.
 */
package com.server.auditor.ssh.client.session;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard for the login prompt dialog.
 */
final class DialogUtils {

    private DialogUtils() {
    }

    static void showKeyboard(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state, so calling this while the keyboard
        // is already up hides it.
        manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Hides the keyboard from the window of the given field, or of the activity when there is no
     * field yet. The save options do not change how it is hidden.
     */
    static void hideKeyboard(Activity activity, View field, boolean savePassword, boolean enabled) {
        // Hiding needs a window token; the decor view has one once the activity's window is
        // attached, so it is used when no field exists.
        View view = field != null ? field : activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
