/*
 * Builds a 256-entry palette from a scheme's 16 base colours plus computed cube and grey entries,
 * and answers the renderer's colour lookups. Foreground and background lookups fall back to the
 * default colours for indexes outside 0-255, which is how attribute value -1 reaches them. After
 * construction only the palette changes, through setColor, and copy gives an instance with its own
 * palette array.
 */
package com.valmenex.terminal.colors;

import android.graphics.Color;

/**
 * A named 256-colour palette with the default foreground, background and cursor colours.
 * Indexes 0-15 are the scheme's ANSI colours, 16-231 the 6x6x6 colour cube and 232-255 greys.
 */
public class ColorScheme implements Cloneable {

    private static final int PALETTE_SIZE = 256;

    private final String id;
    private int[] palette;
    private final int foreground;
    private final int boldForeground;
    private final int background;
    private final int cursor;

    ColorScheme(String id, int[] ansiColors, int foreground, int boldForeground, int background,
                int cursor) {
        this.id = id;
        this.foreground = foreground;
        this.boldForeground = boldForeground;
        this.background = background;
        this.cursor = cursor;
        palette = new int[PALETTE_SIZE];
        // Only the first 16 entries of ansiColors are read; a shorter array makes arraycopy throw.
        System.arraycopy(ansiColors, 0, palette, 0, 16);
        final int[] steps = {0x00, 0x5f, 0x87, 0xaf, 0xd7, 0xff};
        for (int i = 0; i < 216; i++) {
            // i is read as three base-6 digits for red, green and blue: i = 100 gives steps[2],
            // steps[4], steps[4] at index 116, and i = 0 and i = 215 give the corners at 16 and
            // 231.
            palette[16 + i] = Color.rgb(steps[i / 36], steps[(i / 6) % 6], steps[i % 6]);
        }
        for (int i = 0; i < 24; i++) {
            // Greys step by 10 from 8, so index 232 is level 8 and index 255 is level 238.
            final int level = 8 + i * 10;
            palette[232 + i] = Color.rgb(level, level, level);
        }
    }

    public String getId() {
        return id;
    }

    public int getColor(int index) {
        // There is no range check here, so an index outside 0-255 throws
        // ArrayIndexOutOfBoundsException, unlike the getters below.
        return palette[index];
    }

    /** Replaces one palette entry; indexes outside the palette are ignored. */
    public void setColor(int index, int color) {
        if (index >= 0 && index < PALETTE_SIZE) {
            palette[index] = color;
        }
    }

    /** Colour of a foreground index; bold turns the eight basic colours into their bright ones. */
    public int getForegroundColor(int index, boolean bold) {
        if (index < 0 || index >= PALETTE_SIZE) {
            return getDefaultForegroundColor(bold);
        }
        // With bold set, index 1 reads palette[9]; indexes 8 and up are never shifted.
        return palette[bold && index < 8 ? index + 8 : index];
    }

    public int getBackgroundColor(int index) {
        if (index < 0 || index >= PALETTE_SIZE) {
            return getDefaultBackgroundColor();
        }
        return palette[index];
    }

    public int getDefaultForegroundColor(boolean bold) {
        return bold ? boldForeground : foreground;
    }

    public int getDefaultBackgroundColor() {
        return background;
    }

    public int getCursorColor() {
        return cursor;
    }

    public ColorScheme copy() throws CloneNotSupportedException {
        final ColorScheme copy = (ColorScheme) clone();
        // clone() copies only the array reference, so the palette is cloned to keep setColor on
        // the copy from changing this scheme.
        copy.palette = palette.clone();
        return copy;
    }
}
