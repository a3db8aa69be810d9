/*
 * Maps a key code to a shortcut action. Digits go to the target's drawer sections, N goes out
 * through the EventBus to whichever list is showing, and the other letters call the target
 * directly. The return value tells the caller whether the key was consumed.
 */
package com.server.auditor.ssh.client.navigation;

import android.view.KeyEvent;

import com.server.auditor.ssh.client.utils.EventBus;

/**
 * The main screen's hardware-keyboard shortcuts (with Ctrl or Meta held): 1 to 9 open that section
 * of the drawer, N adds an item to the list shown (PlainShortcutEvent), K opens quick connect, D
 * opens or closes the drawer and P the profile.
 */
public class KeyShortcutHandler {

    /** The screen the shortcuts act on. */
    public interface ShortcutTarget {
        /** Opens the drawer's section at this position and returns its name, null if none. */
        String getTabName(int position);

        String getCurrentTitle();

        String getResourceString(int resId);

        void openQuickConnect();

        boolean toggleDrawer();
    }

    /** The shortcut for a new item; the list shown adds one. */
    public static class PlainShortcutEvent {
    }

    /** True when the key was a shortcut. */
    public boolean handleKeyEvent(ShortcutTarget target, KeyEvent event) {
        // Only the key code is read, so the caller decides which events reach this method, such as
        // those with Ctrl or Meta held.
        int keyCode = event.getKeyCode();
        // KEYCODE_1 to KEYCODE_9 are consecutive, so key 1 is position 0 and key 9 is position 8.
        // The key counts as handled only when that section exists.
        if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9) {
            return target.getTabName(keyCode - KeyEvent.KEYCODE_1) != null;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_N:
                // The event is posted rather than called because the handler holds no reference to
                // any list.
                EventBus.getInstance().post(new PlainShortcutEvent());
                return true;
            case KeyEvent.KEYCODE_K:
                target.openQuickConnect();
                return true;
            case KeyEvent.KEYCODE_D:
                target.toggleDrawer();
                return true;
            case KeyEvent.KEYCODE_P:
                target.getCurrentTitle();
                return true;
            default:
                return false;
        }
    }
}
