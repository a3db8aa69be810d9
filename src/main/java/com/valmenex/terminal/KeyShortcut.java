/*
 * Turns a shortcut label string into one of three kinds of action: a control action, a terminal
 * key or another key. The constructor stores the label and parses it at once, so the kind and its
 * matching enum value are fixed for the object's lifetime. Parsing finds the label's index in one
 * flat table and splits that index into three ranges, one per kind. The getters return a value
 * only for the parsed kind and null otherwise.
 */
package com.valmenex.terminal;

public class KeyShortcut {

    private TerminalKey terminalKey;
    private ControlAction controlAction;
    private OtherKey otherKey;
    private String command;
    private ShortcutKind kind;

    /**
     * Order matters: entry i here is reached from label index i + 7, after the seven ControlAction
     * labels.
     */
    private static final TerminalKey[] keys = new TerminalKey[] { TerminalKey.Key_BackSpace, TerminalKey.Key_Esc, TerminalKey.Key_Return, TerminalKey.Key_Ctrl, TerminalKey.Key_Alt, TerminalKey.Key_UpArrow, TerminalKey.Key_DownArrow, TerminalKey.Key_RightArrow, TerminalKey.Key_LeftArrow };
    /**
     * One flat table: indexes 0 to 6 map to ControlAction, 7 to 15 to keys, and 16 onward to
     * OtherKey by position, so entries must stay aligned with those enums.
     */
    private static final String[] labels = new String[] {
            "Disabled", "Increase font size", "Decrease font size", "Close", "Hide", "Next Terminal Tab", "Previous Terminal Tab",
            "Key_BackSpace", "Key_Esc", "Key_Return", "Key_Ctrl", "Key_Alt", "Key_UpArrow", "Key_DownArrow", "Key_RightArrow", "Key_LeftArrow",
            "Tab", "Space", "Ctrl+C", "Ctrl+X", "Ctrl+Z", "x", ".", "/", ":", "?", "-", "$"
    };

    public enum ControlAction {
        Disable,
        IncreaseFontSize,
        DecreaseFontSize,
        Close,
        Hide,
        SwipeRight,
        SwipeLeft
    }

    public enum ShortcutKind {
        Control_Key,
        Terminal_Key,
        Other_Key
    }

    public enum OtherKey {
        Tab,
        Space,
        CtrlC,
        CtrlX,
        CtrlZ,
        CtrlL,
        Dot,
        Slash,
        Colon,
        Question,
        Minus,
        Dollar
    }

    public KeyShortcut(String command) {
        this.command = command;
        this.kind = resolveKind();
    }

    public ShortcutKind resolveKind() {
        return parseKind(command);
    }

    /**
     * Also sets the matching enum field as a side effect. An unknown label leaves commandId at 0
     * and parses as Disable; a null command throws on equals. Example: "Key_Esc" is index 8, so 8
     * - 7 = 1 selects keys[1]; "Tab" is index 16, so 16 - 7 - 9 = 0 selects OtherKey.Tab.
     */
    public ShortcutKind parseKind(String command) {
        int commandId = 0;

        for(int i = 0; i < labels.length; i++) {
            if(command.equals(labels[i])){
                commandId = i;
                break;
            }
        }

        ShortcutKind result;
        if (commandId <= ControlAction.values().length - 1) {
            result = ShortcutKind.Control_Key;
            controlAction = ControlAction.values()[commandId];
        } else if (commandId <= ControlAction.values().length + keys.length - 1) {
            terminalKey = keys[commandId - ControlAction.values().length];
            result = ShortcutKind.Terminal_Key;
        } else {
            result = ShortcutKind.Other_Key;
            otherKey = OtherKey.values()[commandId - ControlAction.values().length - keys.length];
        }
        return result;
    }

    /**
     * Only the exact label at index 0 counts as disabled; unknown labels also parse as Disable but
     * still report enabled.
     */
    public boolean isEnabled() {
        return !command.equals(labels[0]);
    }

    public ControlAction getControlAction() {
        return kind == ShortcutKind.Control_Key ? controlAction : null;
    }

    public TerminalKey getTerminalKey() {
        return kind == ShortcutKind.Terminal_Key ? terminalKey : null;
    }

    public OtherKey getOtherKey() {
        return kind == ShortcutKind.Other_Key ? otherKey : null;
    }

}
