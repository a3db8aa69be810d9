/*
 * Only the key-down of a non-modifier counts, so holding Ctrl alone or releasing a key is never a
 * hotkey.
 */
package com.server.auditor.ssh.client.utils;

import android.view.KeyEvent;

public final class KeyEventUtils {

    private KeyEventUtils() {
    }

    /**
     * A hotkey is the press of a non-modifier key while Ctrl or Meta is held.
     */
    public static boolean isHotkey(KeyEvent event) {
        return event.getAction() == KeyEvent.ACTION_DOWN
                && (event.isCtrlPressed() || event.isMetaPressed())
                && !KeyEvent.isModifierKey(event.getKeyCode());
    }
}
