/*
 * A TextView that shows a toggle key's state through the view's selected flag.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One key of the additional keyboard, showing its label.
 */
public class KeyTextView extends TextView {

    /** Whether a toggle key (autocomplete) is off or on; stored by its ordinal. */
    public enum KeyState {
        Initial,
        Pressed
    }

    public KeyTextView(Context context) {
        super(context);
    }

    /**
     * The AttributeSet constructor lets layouts inflate the view, as KeyboardCoverAdapter does.
     */
    public KeyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A pressed key shows as selected. */
    public void setState(KeyState state) {
        // Any state other than Pressed, including null, leaves the view unselected.
        setSelected(state == KeyState.Pressed);
    }
}
