/*
 * Mutable holder of the rendition state for the next characters. OutputWriter switches altCharset
 * on it through the emulator's buffer, and its colour indexes are resolved through ColorScheme;
 * reset returns every field to its initial value.
 */
package com.valmenex.terminal.graphics;

/**
 * The attributes (SGR state) applied to the characters written next. Colours are palette
 * indexes, -1 meaning the scheme's default colour.
 */
public class TextAttributes {

    /**
     * -1 lies outside the 0-255 palette, so ColorScheme.getForegroundColor returns the default
     * foreground for it; background works the same way.
     */
    private int foreground = -1;
    private int background = -1;
    /**
     * When bold is passed to ColorScheme.getForegroundColor, indexes 0-7 are shown as 8-15.
     */
    private boolean bold;
    private boolean underline;
    /**
     * OutputWriter sets this on ESC ( 0 and clears it on ESC ( with any other character; while it
     * is on, print maps 0x5f-0x7e to line-drawing glyphs.
     */
    private boolean altCharset;
    private boolean inverse;
    private boolean blink;
    private boolean fastBlink;
    private int extendedFlags;

    /**
     * This must clear every field, extendedFlags included, so a field added here needs a line in
     * this method too.
     */
    public void reset() {
        foreground = -1;
        background = -1;
        bold = false;
        underline = false;
        altCharset = false;
        inverse = false;
        blink = false;
        fastBlink = false;
        extendedFlags = 0;
    }

    public int getForeground() {
        return foreground;
    }

    public void setForeground(int foreground) {
        this.foreground = foreground;
    }

    public int getBackground() {
        return background;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public boolean isAltCharset() {
        return altCharset;
    }

    public void setAltCharset(boolean altCharset) {
        this.altCharset = altCharset;
    }

    public boolean isInverse() {
        return inverse;
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
    }

    public boolean isBlink() {
        return blink;
    }

    public void setBlink(boolean blink) {
        this.blink = blink;
    }

    public boolean isFastBlink() {
        return fastBlink;
    }

    public void setFastBlink(boolean fastBlink) {
        this.fastBlink = fastBlink;
    }

    public int getExtendedFlags() {
        return extendedFlags;
    }
}
