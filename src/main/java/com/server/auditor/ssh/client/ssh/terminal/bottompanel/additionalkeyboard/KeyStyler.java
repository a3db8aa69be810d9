/*
 * Static helpers that style a TextView used as an extra key: the scheme's colours, the label text
 * and tag, or an icon in place of text.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

/**
 * Dresses a key view: the colours of a key scheme, the key's label and its icon.
 */
public final class KeyStyler {

    private KeyStyler() {
    }

    /** The scheme's colours ("Non Terminal Light": dark text on a light key; any other: light on dark). */
    public static void applyScheme(String scheme, TextView view) {
        // Comparing from the literal lets a null scheme fall through to the dark colours.
        boolean light = "Non Terminal Light".equals(scheme);
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), light
                ? R.color.additional_keyboard_background_color_light : R.color.additional_keyboard_background_color_dark));
        view.setTextColor(ContextCompat.getColor(view.getContext(), light
                ? R.color.additional_keyboard_btn_text_color_light : R.color.additional_keyboard_btn_text_color_dark));
    }

    /**
     * Shows the key (a KeyShortcut label) without its "Key_" prefix and keeps the label as the
     * view's tag; an empty key clears the view. The scheme and the key's place do not change the
     * text.
     */
    public static void setKey(String scheme, TextView view, String key, int index) {
        // A null key is stored as the tag and then throws at startsWith.
        view.setTag(key);
        // For example "Key_Esc" shows as "Esc", while "Ctrl+C" and "/" show unchanged; the full
        // label stays in the tag.
        view.setText(key.startsWith("Key_") ? key.substring(4) : key);
    }

    /** The drawable in place of a label. */
    public static void setIcon(TextView view, int drawableRes) {
        view.setText(null);
        // The drawable sits left of the cleared text; 0 leaves the other three sides without a
        // drawable.
        view.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
    }
}
