/*
 * Maps terminal input to what is sent to the host. Special keys get fixed control characters or
 * escape sequences. Ordinary keys get their character from the device key map with Ctrl and Alt
 * masked out, and toControlChar applies Ctrl to such a character afterwards.
 */
package com.valmenex.terminal;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

/**
 * Turns keys into the characters a VT100/xterm host expects.
 */
public final class KeyEncoder {

    private static final String ESC = "\033";

    private KeyEncoder() {
    }

    /** The characters for a special key, or null for the modifiers, which send nothing. */
    public static char[] encode(TerminalKey key) {
        final String code;
        switch (key) {
            // Backspace sends DEL (octal 177), not Ctrl+H.
            case Key_BackSpace: code = "\177"; break;
            case Key_Esc: code = ESC; break;
            case Key_Return: code = "\r"; break;
            // Normal cursor mode uses ESC [ sequences; the _APP keys below use ESC O for
            // application mode.
            case Key_UpArrow: code = ESC + "[A"; break;
            case Key_DownArrow: code = ESC + "[B"; break;
            case Key_RightArrow: code = ESC + "[C"; break;
            case Key_LeftArrow: code = ESC + "[D"; break;
            case Key_UpArrow_APP: code = ESC + "OA"; break;
            case Key_DownArrow_APP: code = ESC + "OB"; break;
            case Key_RightArrow_APP: code = ESC + "OC"; break;
            case Key_LeftArrow_APP: code = ESC + "OD"; break;
            case Key_Home: code = ESC + "[H"; break;
            case Key_End: code = ESC + "[F"; break;
            case Key_Home_APP: code = ESC + "OH"; break;
            case Key_End_APP: code = ESC + "OF"; break;
            // The page keys use the numbered ESC [ n ~ form in both modes.
            case Key_Page_Up: code = ESC + "[5~"; break;
            case Key_Page_Down: code = ESC + "[6~"; break;
            case Key_F1: code = ESC + "OP"; break;
            case Key_F2: code = ESC + "OQ"; break;
            case Key_F3: code = ESC + "OR"; break;
            case Key_F4: code = ESC + "OS"; break;
            case Key_F5_VT100: code = ESC + "OT"; break;
            case Key_F6_VT100: code = ESC + "OU"; break;
            case Key_F7_VT100: code = ESC + "OV"; break;
            case Key_F8_VT100: code = ESC + "OW"; break;
            case Key_F9_VT100: code = ESC + "OX"; break;
            case Key_F10_VT100: code = ESC + "OY"; break;
            // The xterm numbers skip 16 and 22, so F5 is 15 and F6 is 17.
            case Key_F5_XTERM: code = ESC + "[15~"; break;
            case Key_F6_XTERM: code = ESC + "[17~"; break;
            case Key_F7_XTERM: code = ESC + "[18~"; break;
            case Key_F8_XTERM: code = ESC + "[19~"; break;
            case Key_F9_XTERM: code = ESC + "[20~"; break;
            case Key_F10_XTERM: code = ESC + "[21~"; break;
            case Key_F11_XTERM: code = ESC + "[23~"; break;
            case Key_F12_XTERM: code = ESC + "[24~"; break;
            // Key_Ctrl and Key_Alt land here.
            default: return null;
        }
        return code.toCharArray();
    }

    /** The character a key types, Ctrl and Alt left out (the view applies them itself). */
    public static char encode(int keyCode, KeyEvent event) {
        // Only the Ctrl and Alt bits are cleared; Shift and the other modifiers still choose the
        // character.
        final int meta = event.getMetaState() & ~(KeyEvent.META_CTRL_MASK | KeyEvent.META_ALT_MASK);
        // The key map gives 0 when the key produces no character, so 0 is returned in that case.
        return (char) KeyCharacterMap.load(event.getDeviceId()).get(keyCode, meta);
    }

    /** The control character Ctrl gives with the key, e.g. Ctrl+C is 0x03. */
    public static char toControlChar(char c) {
        if (c >= 'a' && c <= 'z') {
            // 'c' is third from 'a', so Ctrl+c gives 0x03; lower case maps the same as upper case.
            return (char) (c - 'a' + 1);
        }
        // '@' gives 0, 'A' gives 1, '[' gives 0x1B and '_' gives 0x1F.
        if (c >= '@' && c <= '_') {
            return (char) (c - '@');
        }
        switch (c) {
            case ' ':
            case '2':
                return 0;
            case '3': case '4': case '5': case '6': case '7':
                // '3' to '7' give 0x1B to 0x1F, the same as '[' to '_'.
                return (char) (c - '3' + 0x1b);
            case '8':
            case '?':
                return 0x7f;
            case '/':
                return 0x1f;
            default:
                // Any other character goes out unchanged, without Ctrl.
                return c;
        }
    }
}
