/*
 * Holds the font size and typeface and derives the cell geometry from them in measure(). The
 * constructor and both font setters run measure(), so width, height, spacing and baseline offsets
 * always match the current font. The colours and keyboard options are plain stored values that
 * measuring never touches.
 */
package com.valmenex.terminal.style;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Font and cell geometry of the terminal, measured from the typeface at the font size, with the
 * keyboard options the view reads.
 */
public class TerminalMetrics {

    /**
     * Passed to Paint.setTextSize, so it is in pixels.
     */
    private static final int DEFAULT_FONT_SIZE = 12;

    private int fontSize;
    private Typeface typeface;

    private int charWidth;
    private int charHeight;
    private int cellTop;
    private int cellBottom;
    private int lineSpacing;

    private int primaryColor = Color.WHITE;
    private int secondaryColor = Color.BLACK;

    private boolean backspaceAsCtrlH;
    private int keyMode;

    private int cursorColor;
    private int selectionColor;

    public TerminalMetrics() {
        this(DEFAULT_FONT_SIZE, Typeface.MONOSPACE);
    }

    public TerminalMetrics(int fontSize, Typeface typeface) {
        this.fontSize = fontSize;
        this.typeface = typeface;
        measure();
    }

    private void measure() {
        final Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setTextSize(fontSize);
        final Paint.FontMetrics fm = paint.getFontMetrics();
        // The width of "W" serves as the column width, rounded up so a cell is never narrower than
        // the measured glyph.
        charWidth = (int) Math.ceil(paint.measureText("W"));
        final int glyphHeight = (int) Math.ceil(fm.descent - fm.ascent);
        // Row height is the larger of the full font extent (top to bottom) and the glyph extent
        // (ascent to descent); the difference is the line spacing. Example: top −14.1, bottom 3.7,
        // ascent −11.2 and descent 2.9 give charHeight 18, glyph height 15 and lineSpacing 3.
        charHeight = Math.max((int) Math.ceil(fm.bottom - fm.top), glyphHeight);
        lineSpacing = charHeight - glyphHeight;
        // Taking the floor of the negative ascent and the ceiling of the descent widens the cell
        // to whole pixels. With the numbers above, cellTop is −12 and cellBottom is 3, so
        // getTopOffset is 12.
        cellTop = (int) Math.floor(fm.ascent);
        cellBottom = (int) Math.ceil(fm.descent);
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        measure();
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        measure();
    }

    /**
     * The same integer font size, returned as a float.
     */
    public float getTextSize() {
        return fontSize;
    }

    /** Width of one column in pixels. */
    public int getCharWidth() {
        return charWidth;
    }

    /** Height of one row in pixels, the line spacing included. */
    public int getCharHeight() {
        return charHeight;
    }

    /** Extra space between rows beyond the glyph height. */
    public int getLineSpacing() {
        return lineSpacing;
    }

    /** Top of a cell relative to its baseline (negative). */
    public int getCellTop() {
        return cellTop;
    }

    /** Bottom of a cell relative to its baseline. */
    public int getCellBottom() {
        return cellBottom;
    }

    /** Distance from the top of a row to its baseline. */
    public int getTopOffset() {
        return -cellTop;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    /**
     * Stored as primaryColor and read back through getPrimaryColor; setBackgroundColor pairs with
     * getSecondaryColor in the same way.
     */
    public void setForegroundColor(int color) {
        primaryColor = color;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public void setBackgroundColor(int color) {
        secondaryColor = color;
    }

    /** The cursor and selection colours from the settings; the colour scheme's cursor colour is drawn. */
    public void setCursorColor(int color) {
        cursorColor = color;
    }

    public void setSelectionColor(int color) {
        selectionColor = color;
    }

    public boolean isBackspaceAsCtrlH() {
        return backspaceAsCtrlH;
    }

    public void setBackspaceType(boolean backspaceAsCtrlH) {
        this.backspaceAsCtrlH = backspaceAsCtrlH;
    }

    /** Which Ctrl arrow combinations are left to the system: 0 none, 1 Ctrl, 2 Ctrl+Shift. */
    public int getKeyMode() {
        return keyMode;
    }

    /**
     * Stores the value that getKeyMode returns.
     */
    public void setHotkeysIndex(int keyMode) {
        this.keyMode = keyMode;
    }
}
