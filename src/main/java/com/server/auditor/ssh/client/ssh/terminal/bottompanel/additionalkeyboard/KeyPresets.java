/*
 * Holds only constant label arrays; labels with the "Key_" prefix name special keys, whose text
 * KeyStyler shows without the prefix, and every other label is the literal text of its key.
 * DEFAULT_KEYS holds eight labels to fill two four-key rows, and the pro default row repeats the
 * labels of PRO_KEYS.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

/**
 * The keys a shortcut group can hold, as KeyShortcut labels, in the groups the key chooser shows,
 * and the rows stored before the user makes any.
 */
public final class KeyPresets {

    /**
     * Each label in the eight groups appears in only one of them; the default arrays reuse these
     * labels.
     */
    public static final String[] FIRST_GROUP = {"Key_Esc", "Key_Ctrl", "Key_Alt"};
    public static final String[] SECOND_GROUP = {"Key_UpArrow", "Key_DownArrow", "Key_LeftArrow", "Key_RightArrow"};
    public static final String[] THIRD_GROUP = {"Ctrl+C", "Ctrl+X", "Ctrl+Z"};
    public static final String[] FOURTH_GROUP = {"Key_Return", "Key_BackSpace"};
    public static final String[] FIFTH_GROUP = {"Tab", "Space"};
    public static final String[] SIXTH_GROUP = {"/", "-"};
    public static final String[] SEVENTH_GROUP = {"."};
    public static final String[] EIGHTH_GROUP = {":"};

    /** Shown only with the extra keys enabled. */
    public static final String[] EXTRA_KEYS = {"?", "$"};

    /** Left out of the chooser without pro features. */
    public static final String[] PRO_KEYS = {"Key_Ctrl", "Key_Alt", "Ctrl+X", "Ctrl+Z"};

    /** Two rows of four. */
    public static final String[] DEFAULT_KEYS = {"Key_Esc", "Tab", "Ctrl+C", "Key_BackSpace",
            "Key_UpArrow", "Key_DownArrow", "Key_LeftArrow", "Key_RightArrow"};

    /** One row of four, stored before the default rows for pro users. */
    public static final String[] PRO_DEFAULT_KEYS = {"Key_Ctrl", "Key_Alt", "Ctrl+X", "Ctrl+Z"};

    /**
     * Private, so the class serves only as a holder of constants.
     */
    private KeyPresets() {
    }
}
