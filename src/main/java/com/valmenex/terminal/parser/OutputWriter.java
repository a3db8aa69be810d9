/*
 * Runs a character-by-character state machine. state records which kind of sequence is open, and
 * params, currentParam, privateMarker, intermediate and oscText hold its partial contents between
 * calls, so a sequence split across writes resumes where it stopped. Ground characters go through
 * print to the emulator, and ESC picks the sequence kind in escape. CSI bytes collect in csi until
 * a final byte reaches dispatch, and OSC text is interpreted by osc once it has been terminated.
 * Every effect is a call on the TerminalEmulator, and replies to the host go through its
 * sendResponse.
 */
package com.valmenex.terminal.parser;

import android.graphics.Color;

import com.valmenex.terminal.emulator.TerminalEmulator;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the host's output and plays it on the emulator: printable characters and control
 * characters, ESC sequences, CSI sequences (cursor moves, erasing, modes, SGR, scroll region,
 * reports) and OSC sequences (titles, palette, a snippet's SEC report). A sequence cut between
 * two writes is finished by the next write.
 */
public class OutputWriter {

    /**
     * process switches on the current state, and each sequence returns to GROUND once its
     * terminator or final character arrives.
     */
    private static final int GROUND = 0;
    private static final int ESCAPE = 1;
    private static final int CSI = 2;
    private static final int OSC = 3;
    private static final int OSC_ESCAPE = 4;
    private static final int CHARSET = 5;
    private static final int HASH = 6;
    /**
     * Covers the bodies of DCS, APC, PM and SOS strings, which are skipped until BEL or ESC \.
     */
    private static final int STRING = 7;
    private static final int STRING_ESCAPE = 8;

    private static final char ESC = 27;
    private static final char BEL = 7;

    /** DEC special graphics for 0x5f-0x7e, used while the alternate character set is on. */
    private static final String LINE_DRAWING =
            "\u00a0\u25c6\u2592\u2409\u240c\u240d\u240a\u00b0\u00b1\u2424\u240b\u2518\u2510\u250c\u2514\u253c"
                    + "\u23ba\u23bb\u2500\u23bc\u23bd\u251c\u2524\u2534\u252c\u2502\u2264\u2265\u03c0\u2260\u00a3\u00b7";

    private static final byte[] DEVICE_ATTRIBUTES = {ESC, '[', '?', '1', ';', '2', 'c'};

    private final TerminalEmulator emulator;

    private int state = GROUND;
    private final List<Integer> params = new ArrayList<Integer>();
    /**
     * -1 means no digit has been seen yet for the parameter in progress; if stored as is, param
     * treats it as missing.
     */
    private int currentParam = -1;
    private char privateMarker;
    /**
     * Holds a CSI intermediate byte, or '(' or ')' while a CHARSET designation is pending; ESC [
     * resets it.
     */
    private char intermediate;
    private final StringBuilder oscText = new StringBuilder();

    public OutputWriter(TerminalEmulator emulator) {
        this.emulator = emulator;
    }

    public void write(String data) {
        for (int i = 0; i < data.length(); i++) {
            process(data.charAt(i));
        }
    }

    private void process(char c) {
        switch (state) {
            case GROUND:
                if (c == ESC) {
                    state = ESCAPE;
                } else {
                    // Control characters other than ESC also go this way, so putChar receives them
                    // as well as printable text.
                    print(c);
                }
                break;
            case ESCAPE:
                escape(c);
                break;
            case CSI:
                csi(c);
                break;
            case OSC:
                if (c == BEL) {
                    osc();
                } else if (c == ESC) {
                    state = OSC_ESCAPE;
                } else {
                    oscText.append(c);
                }
                break;
            case OSC_ESCAPE:
                // ESC \ ends the string; anything else is a new sequence
                osc();
                if (c != '\\') {
                    state = ESCAPE;
                    escape(c);
                }
                break;
            case CHARSET:
                // Only the G0 designation ESC ( acts: '0' switches line drawing on and any other
                // final character switches it off, while ESC ) is read and ignored.
                if (intermediate == '(') {
                    emulator.getBuffer().getAttributes().setAltCharset(c == '0');
                }
                state = GROUND;
                break;
            case HASH:
                if (c == '8') {
                    // ESC # 8 fills the screen with the test pattern, and ESC # followed by any
                    // other character is dropped.
                    emulator.fillWithTestPattern();
                }
                state = GROUND;
                break;
            case STRING:
                if (c == ESC) {
                    state = STRING_ESCAPE;
                } else if (c == BEL) {
                    state = GROUND;
                }
                break;
            case STRING_ESCAPE:
                // An ESC inside the string that is not followed by \ does not end it, and the
                // string continues.
                state = c == '\\' ? GROUND : STRING;
                break;
            default:
                state = GROUND;
        }
    }

    private void print(char c) {
        if (c >= 0x5f && c <= 0x7e && emulator.getBuffer().getAttributes().isAltCharset()) {
            // For example, 'q' (0x71) reads LINE_DRAWING index 0x12, that is 18.
            c = LINE_DRAWING.charAt(c - 0x5f);
        }
        emulator.putChar(c);
    }

    private void escape(char c) {
        // The state is reset first so that unrecognised final characters return to ground; the
        // cases below that open a sequence set the next state themselves.
        state = GROUND;
        switch (c) {
            case '[':
                params.clear();
                currentParam = -1;
                privateMarker = 0;
                intermediate = 0;
                state = CSI;
                break;
            case ']':
                oscText.setLength(0);
                state = OSC;
                break;
            case '(':
            case ')':
                intermediate = c;
                state = CHARSET;
                break;
            case '#':
                state = HASH;
                break;
            case 'P':
            case '_':
            case '^':
            case 'X':
                state = STRING;
                break;
            case '7':
                emulator.saveCursor();
                break;
            case '8':
                emulator.restoreCursor();
                break;
            case 'D':
                emulator.moveCursorVertical(false);
                break;
            case 'E':
                emulator.index();
                break;
            case 'M':
                emulator.moveCursorVertical(true);
                break;
            case 'H':
                emulator.markCursorLineDirty();
                break;
            case 'c':
                // ESC c runs a reset: default rendition through an empty SGR list, full-screen
                // margins, a full erase, and the cursor at column 0, row 0.
                emulator.applyGraphicRendition(new int[0], -1);
                emulator.setMargins(0, emulator.getRows() - 1);
                emulator.eraseInDisplay(2);
                emulator.moveCursorWithinRegion(0, 0, 0);
                break;
            // ESC ESC keeps the parser waiting for the final character of the escape.
            case ESC:
                state = ESCAPE;
                break;
            default:
                // keypad modes and other sequences without effect here
                break;
        }
    }

    private int param(int index, int defaultValue) {
        if (index >= params.size()) {
            return defaultValue;
        }
        final int value = params.get(index);
        // Zero and negative values count as missing, so CSI 0 A moves one row just as CSI A does,
        // and an empty field such as the first in CSI ;5H gives the default.
        return value <= 0 ? defaultValue : value;
    }

    private void csi(char c) {
        if (c >= '0' && c <= '9') {
            // Digits accumulate in decimal. For CSI 12;5H, 1 and 2 build 12, ; stores it, 5 builds
            // the second value and H stores it, which gives params [12, 5].
            currentParam = (currentParam < 0 ? 0 : currentParam * 10) + (c - '0');
            return;
        }
        // A colon separates parameters just like a semicolon, so sub-parameters become ordinary
        // parameters.
        if (c == ';' || c == ':') {
            params.add(currentParam);
            currentParam = -1;
            return;
        }
        if (c == '?' || c == '>' || c == '<' || c == '=') {
            privateMarker = c;
            return;
        }
        // Bytes 0x20-0x2f are intermediates, and any intermediate makes the final character be
        // ignored below.
        if (c >= 0x20 && c <= 0x2f) {
            intermediate = c;
            return;
        }
        if (c < 0x20) {
            // control characters take effect in the middle of a sequence
            if (c == ESC) {
                state = ESCAPE;
            } else {
                // putChar is called directly, so the line-drawing mapping in print is skipped.
                emulator.putChar(c);
            }
            return;
        }
        // The last field is stored only if something was started: CSI H keeps params empty, while
        // CSI 5H and CSI 5;H end with [5] and [5, -1].
        if (currentParam >= 0 || !params.isEmpty()) {
            params.add(currentParam);
        }
        state = GROUND;
        // Sequences with an intermediate or a marker other than ? are not dispatched; the only one
        // answered is a final c after the > marker, with a fixed reply.
        if (intermediate != 0 || (privateMarker != 0 && privateMarker != '?')) {
            if (privateMarker == '>' && c == 'c') {
                emulator.sendResponse(new byte[] {ESC, '[', '>', '0', ';', '0', ';', '0', 'c'});
            }
            return;
        }
        dispatch(c, privateMarker == '?');
    }

    private void dispatch(char c, boolean isPrivate) {
        // n defaults to 1 and is the count or first coordinate for most cases; J, K, g and n read
        // their own default of 0.
        final int n = param(0, 1);
        final int x = emulator.getCursorX();
        final int y = emulator.getCursorY();
        switch (c) {
            case '@':
                emulator.insertBlanks(n);
                break;
            case 'A':
                emulator.moveCursorWithinRegion(x, y - n, 1);
                break;
            case 'B':
                emulator.moveCursorWithinRegion(x, y + n, 1);
                break;
            case 'e':
                emulator.moveCursorRelativeY(n);
                break;
            case 'C':
            case 'a':
                emulator.moveCursorWithinRegion(x + n, y, 1);
                break;
            case 'D':
                emulator.moveCursorWithinRegion(x - n, y, 1);
                break;
            case 'E':
                emulator.moveCursorWithinRegion(0, y + n, 1);
                break;
            case 'F':
                emulator.moveCursorWithinRegion(0, y - n, 1);
                break;
            case 'G':
            case '`':
                emulator.moveCursorToColumn(n - 1);
                break;
            case 'H':
            case 'f': {
                final boolean origin = emulator.getBuffer().isOriginMode();
                final int top = origin ? emulator.getScrollTop() : 0;
                // Parameters come 1-based as row then column and are converted to 0-based x and y:
                // CSI 12;5H gives x 4 and y 11. In origin mode the scroll top is added and the
                // last argument is 2 instead of 0.
                emulator.moveCursorWithinRegion(param(1, 1) - 1, n - 1 + top, origin ? 2 : 0);
                break;
            }
            case 'I':
                emulator.tabForward(n);
                break;
            case 'Z':
                emulator.tabBackward(n);
                break;
            case 'J':
                emulator.eraseInDisplay(param(0, 0));
                break;
            case 'K':
                emulator.eraseInLine(param(0, 0));
                break;
            case 'L':
                emulator.insertLines(n);
                break;
            case 'M':
                emulator.deleteLines(n);
                break;
            case 'P':
                emulator.deleteCharacters(n);
                break;
            case 'S':
                emulator.scrollRegionUpBy(n);
                break;
            case 'T':
                emulator.scrollRegionDownBy(n);
                break;
            case 'X':
                emulator.eraseCharacters(n);
                break;
            case 'b':
                emulator.repeatLastChar(n);
                break;
            case 'c':
                emulator.sendResponse(DEVICE_ATTRIBUTES);
                break;
            case 'd':
                emulator.setCursorRowOneBased(n);
                break;
            case 'g':
                emulator.clearDirtyForMode(param(0, 0));
                break;
            case 'h':
            case 'l':
                // There is at least one pass, so CSI ? h with no parameters sets mode 0, and CSI
                // ?1;25h sets modes 1 and 25 in turn.
                for (int i = 0; i < Math.max(params.size(), 1); i++) {
                    final int mode = param(i, 0);
                    if (isPrivate) {
                        emulator.setMode(mode, c == 'h');
                    } else {
                        emulator.setAnsiMode(mode, c == 'h');
                    }
                }
                break;
            case 'm': {
                final int[] values = new int[params.size()];
                for (int i = 0; i < values.length; i++) {
                    // an empty parameter means 0
                    values[i] = Math.max(params.get(i), 0);
                }
                // CSI m gives an empty array and last index -1, the same call that ESC c makes;
                // CSI 1;;31m gives [1, 0, 31] and last index 2.
                emulator.applyGraphicRendition(values, values.length - 1);
                break;
            }
            case 'n':
                emulator.reportDeviceStatus(param(0, 0), isPrivate);
                break;
            case 'r':
                // Converts 1-based top and bottom to 0-based, with a missing bottom meaning the
                // last row: CSI 5;20r sets 4 and 19, and CSI r sets 0 and rows minus 1.
                emulator.setMargins(n - 1, param(1, emulator.getRows()) - 1);
                break;
            case 's':
                emulator.saveCursor();
                break;
            case 'u':
                emulator.restoreCursor();
                break;
            default:
                break;
        }
    }

    private void osc() {
        // The parser goes back to ground before interpreting, so every return below leaves it
        // ready for plain text.
        state = GROUND;
        final String text = oscText.toString();
        // SEC;text: a snippet's report (its exit status), kept for the session's exit listener
        if (text.startsWith("SEC;")) {
            emulator.setPendingText(text.substring(4));
            return;
        }
        final int separator = text.indexOf(';');
        int command;
        try {
            // The text before the first semicolon must be a number, or the sequence is dropped:
            // 2;hello gives command 2 with argument hello, and a bare 0 gives an empty argument.
            command = Integer.parseInt(separator < 0 ? text : text.substring(0, separator));
        } catch (NumberFormatException e) {
            return;
        }
        final String argument = separator < 0 ? "" : text.substring(separator + 1);
        switch (command) {
            case 0:
                emulator.setTitles(argument);
                break;
            case 1:
                emulator.setIconName(argument);
                break;
            case 2:
                emulator.setWindowTitle(argument);
                break;
            case 4: {
                // 4;index;rgb:rr/gg/bb, possibly several pairs
                final String[] parts = argument.split(";");
                // Works on index and colour pairs: 4;1;rgb:ff/00/00 gives parts [1, rgb:ff/00/00]
                // and one setRenderRange call. An odd trailing part is skipped, as are unparsable
                // colours or indexes.
                for (int i = 0; i + 1 < parts.length; i += 2) {
                    final Integer color = parseColor(parts[i + 1]);
                    if (color != null) {
                        try {
                            emulator.setRenderRange(Integer.parseInt(parts[i]), color);
                        } catch (NumberFormatException ignored) {
                            // not a palette index
                        }
                    }
                }
                break;
            }
            case 104:
                // With no argument the whole scheme is reset; otherwise each semicolon-separated
                // index goes to setPaletteEntry, and non-numbers are skipped.
                if (argument.isEmpty()) {
                    emulator.resetColorScheme();
                } else {
                    for (String index : argument.split(";")) {
                        try {
                            emulator.setPaletteEntry(Integer.parseInt(index));
                        } catch (NumberFormatException ignored) {
                            // not a palette index
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private static Integer parseColor(String spec) {
        // Accepts rgb:r/g/b with 1 to 4 hex digits per component, or #rrggbb; any other form, a
        // wrong component count or bad hex gives null.
        if (spec.startsWith("rgb:")) {
            final String[] rgb = spec.substring(4).split("/");
            if (rgb.length == 3) {
                try {
                    return Color.rgb(component(rgb[0]), component(rgb[1]), component(rgb[2]));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        } else if (spec.startsWith("#") && spec.length() == 7) {
            try {
                return Color.rgb(Integer.parseInt(spec.substring(1, 3), 16),
                        Integer.parseInt(spec.substring(3, 5), 16), Integer.parseInt(spec.substring(5, 7), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** A hex colour component of 1 to 4 digits scaled to 0-255. */
    private static int component(String hex) {
        // An empty or non-hex component throws NumberFormatException here, and parseColor turns
        // that into null.
        final int value = Integer.parseInt(hex, 16);
        // max is all ones for the digit count, so the value scales onto 0-255: f gives 255, 8
        // gives 136, and 8000 gives 32768 * 255 / 65535 = 127.
        final int max = (1 << (4 * hex.length())) - 1;
        return value * 255 / max;
    }
}
