/*
 * Stores every screen cell as one long, so rows can be plain long arrays. encode builds a cell
 * from all fields at once, while the getters, setWrapped and withBackground read or change one
 * field. All of them use the masks and shifts below. Bits 0-15 hold the character, 16-24 the
 * foreground, 25-33 the background, 34-40 the single flags, 41-48 the cell flags and 49-56 the
 * extended flags.
 */
package com.valmenex.terminal.buffer;

/**
 * Packs one screen cell into a long: the character in the low 16 bits, then the colours and the
 * attribute flags. A plain space with default colours and no flags encodes as 0x20.
 */
public final class CellCodec {

    /**
     * Only 16 bits, so a character must be a single UTF-16 unit; encode drops any higher bits.
     */
    private static final long CHAR_MASK = 0xFFFFL;

    // Colours are kept as palette index + 1 in 9 bits, so the default colour (-1) is 0.
    private static final int FOREGROUND_SHIFT = 16;
    private static final int BACKGROUND_SHIFT = 25;
    /**
     * Nine bits store indexes -1 to 510; 511 would come back as -1.
     */
    private static final long COLOR_MASK = 0x1FFL;

    private static final long BOLD = 1L << 34;
    private static final long WRAPPED = 1L << 35;
    private static final long UNDERLINE = 1L << 36;
    private static final long ALT_CHARSET = 1L << 37;
    private static final long INVERSE = 1L << 38;
    private static final long BLINK = 1L << 39;
    private static final long FAST_BLINK = 1L << 40;

    /**
     * Each shift leaves room for 8 bits, so only the low 8 bits of the cell and extended flags are
     * kept.
     */
    private static final int CELL_FLAGS_SHIFT = 41;
    private static final int EXTENDED_FLAGS_SHIFT = 49;
    private static final long FLAGS_MASK = 0xFFL;

    private CellCodec() {
    }

    public static long encode(long character, int foreground, int background, boolean bold,
                              boolean wrapped, boolean underline, boolean altCharset,
                              boolean inverse, boolean blink, int cellFlags, boolean fastBlink,
                              int extendedFlags) {
        long cell = character & CHAR_MASK;
        cell = withForeground(cell, foreground);
        cell = withBackground(cell, background);
        cell = set(cell, BOLD, bold);
        cell = set(cell, WRAPPED, wrapped);
        cell = set(cell, UNDERLINE, underline);
        cell = set(cell, ALT_CHARSET, altCharset);
        cell = set(cell, INVERSE, inverse);
        cell = set(cell, BLINK, blink);
        cell = set(cell, FAST_BLINK, fastBlink);
        cell |= (cellFlags & FLAGS_MASK) << CELL_FLAGS_SHIFT;
        cell |= (extendedFlags & FLAGS_MASK) << EXTENDED_FLAGS_SHIFT;
        return cell;
    }

    private static long set(long cell, long flag, boolean value) {
        // Clears the bit when the value is false, so setWrapped can also remove the mark.
        return value ? cell | flag : cell & ~flag;
    }

    public static char getChar(long cell) {
        return (char) (cell & CHAR_MASK);
    }

    /** Palette index of the foreground, -1 for the default colour. */
    public static int getForeground(long cell) {
        // For example, a stored 0 gives -1 (the default) and a stored 5 gives index 4.
        return (int) ((cell >>> FOREGROUND_SHIFT) & COLOR_MASK) - 1;
    }

    /** Palette index of the background, -1 for the default colour. */
    public static int getBackground(long cell) {
        return (int) ((cell >>> BACKGROUND_SHIFT) & COLOR_MASK) - 1;
    }

    private static long withForeground(long cell, int index) {
        // The old colour bits are cleared first so the new ones are not ORed over them.
        cell &= ~(COLOR_MASK << FOREGROUND_SHIFT);
        return cell | (((index + 1) & COLOR_MASK) << FOREGROUND_SHIFT);
    }

    /**
     * Changes only the background bits; the character and flags stay as they were.
     */
    public static long withBackground(long cell, int index) {
        cell &= ~(COLOR_MASK << BACKGROUND_SHIFT);
        return cell | (((index + 1) & COLOR_MASK) << BACKGROUND_SHIFT);
    }

    public static boolean isBold(long cell) {
        return (cell & BOLD) != 0;
    }

    /** Set on the first cell of a row that continues the row above it. */
    public static boolean isWrapped(long cell) {
        return (cell & WRAPPED) != 0;
    }

    public static long setWrapped(long cell, boolean wrapped) {
        return set(cell, WRAPPED, wrapped);
    }

    public static boolean isUnderline(long cell) {
        return (cell & UNDERLINE) != 0;
    }

    public static boolean isInverse(long cell) {
        return (cell & INVERSE) != 0;
    }

    /** Number of columns the character takes: 2 for East Asian wide characters, 1 otherwise. */
    public static int getCharWidth(char c) {
        // All bounds are inclusive. For example, 0xAC00, the first Hangul syllable, gives 2, and
        // 'A' gives 1.
        if ((c >= 0x1100 && c <= 0x115F) || (c >= 0x2E80 && c <= 0xA4CF && c != 0x303F)
                || (c >= 0xAC00 && c <= 0xD7A3) || (c >= 0xF900 && c <= 0xFAFF)
                || (c >= 0xFE30 && c <= 0xFE4F) || (c >= 0xFF00 && c <= 0xFF60)
                || (c >= 0xFFE0 && c <= 0xFFE6)) {
            return 2;
        }
        return 1;
    }
}
