/*
 * Holds the cells of a terminal screen and the scrollback above it as one list of long arrays. The
 * screen starts at windowTop, the viewport drawn by getLines starts at scrollOffset, and the
 * cursor is a column plus a buffer row. putChar writes with the current TextAttributes and,
 * together with carriageReturn, tracks a pending wrap so that a continued line gets CellCodec's
 * wrapped flag. appendLine scrolls the screen into the scrollback, which is trimmed from the top
 * while shifting every stored index down with it.
 */
package com.valmenex.terminal.buffer;

import com.valmenex.terminal.graphics.TextAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The lines of one terminal screen with its scrollback above it. Rows are kept as arrays of
 * cells encoded by {@link CellCodec}; the screen is the last {@code rows} lines, starting at
 * {@link #windowTop}. Row arguments are buffer indexes unless a method says it takes a screen
 * row.
 */
public class TerminalBuffer {

    /**
     * The encoded default space; newRow fills rows with it regardless of the current colours.
     */
    private static final long BLANK = 0x20L;
    private static final char PATTERN_CHAR = 'E';
    private static final int TAB_WIDTH = 8;

    private final List<long[]> lines = new ArrayList<long[]>();
    /**
     * The current pen; putChar copies it into each cell, and blank cells take its background.
     */
    private final TextAttributes attributes = new TextAttributes();

    public int columnCount;
    private int rowCount;

    /** Buffer index of the first screen row. */
    public int windowTop;
    /** Buffer index of the first row shown in the viewport. */
    private int scrollOffset;
    /**
     * The most lines allowed above windowTop before the top ones are dropped.
     */
    private int scrollbackLimit = 1000;

    /** Cursor column; equals columnCount after writing the last column until the line wraps. */
    public int cursorX;
    /** Buffer index of the cursor row. */
    public int cursorY;

    private boolean[] tabStops;
    private boolean autoWrap = true;
    private boolean originMode;
    private boolean insertMode;
    private boolean reverseWrap;

    // The last character filled the row; a carriage return now starts a continuation line.
    private boolean wrapPending;
    /**
     * The buffer row whose column 0 gets the wrapped flag when it is next written; -1 means none.
     */
    private int wrapRow = -1;

    /**
     * Starts with no scrollback: windowTop is 0 and there are exactly rows lines.
     */
    public TerminalBuffer(int columns, int rows) {
        columnCount = columns;
        rowCount = rows;
        for (int i = 0; i < rows; i++) {
            lines.add(newRow(columns));
        }
        tabStops = newTabStops(columns, null);
    }

    private static boolean[] newTabStops(int columns, boolean[] old) {
        boolean[] stops = new boolean[columns];
        for (int i = 0; i < columns; i++) {
            // Stops from the old array are copied; other columns get one every 8, never at column
            // 0. With 20 columns and no old stops, the stops sit at 8 and 16.
            stops[i] = (old != null && i < old.length) ? old[i] : i > 0 && i % TAB_WIDTH == 0;
        }
        return stops;
    }

    private long blankCell() {
        // Only the background comes from the pen, so erased cells keep the current background
        // colour.
        return CellCodec.encode(' ', -1, attributes.getBackground(), false, false, false, false,
                false, false, 0, false, 0);
    }

    public long[] newRow(int columns) {
        long[] row = new long[columns];
        Arrays.fill(row, BLANK);
        return row;
    }

    /** A row of spaces carrying the current background colour. */
    public long[] newBlankRow(int columns) {
        long[] row = new long[columns];
        Arrays.fill(row, blankCell());
        return row;
    }

    public long[] newPatternRow(int columns) {
        long[] row = new long[columns];
        Arrays.fill(row, PATTERN_CHAR);
        return row;
    }

    private void ensureLines() {
        while (lines.size() < windowTop + rowCount) {
            lines.add(newRow(columnCount));
        }
    }

    public int getLineCount() {
        return lines.size();
    }

    /**
     * Returns the live array, so writes into it change the buffer.
     */
    public long[] getRow(int index) {
        return lines.get(index);
    }

    public void setRow(int index, long[] row) {
        // Pads with default rows up to the index, so writing past the end grows the list.
        while (lines.size() <= index) {
            lines.add(newRow(columnCount));
        }
        lines.set(index, row);
    }

    public void clearRow(int index) {
        setRow(index, newBlankRow(columnCount));
    }

    public void insertRow(int index, long[] row) {
        // Later lines move down by one; nothing is trimmed and windowTop is unchanged.
        lines.add(index, row);
    }

    public void removeRow(int index) {
        if (index < lines.size()) {
            lines.remove(index);
        }
    }

    /** Adds a line below the screen and moves the screen down by one, into the scrollback. */
    public void appendLine() {
        // The viewport follows only when it shows the screen. For example, windowTop 5 with
        // scrollOffset 5 makes both 6, but a scrollOffset of 2 stays 2.
        final boolean following = scrollOffset == windowTop;
        // Inserted right below the screen, so any lines after it move down.
        lines.add(windowTop + rowCount, newRow(columnCount));
        windowTop++;
        if (following) {
            scrollOffset = windowTop;
        }
        trimScrollback();
    }

    private void trimScrollback() {
        // Each line dropped from the top lowers every buffer index by one, so windowTop, cursorY
        // and wrapRow move with it. For example, a limit of 1000 with windowTop 1001 drops one
        // line.
        while (windowTop > scrollbackLimit) {
            lines.remove(0);
            windowTop--;
            cursorY--;
            wrapRow--;
            if (scrollOffset > 0) {
                scrollOffset--;
            }
        }
    }

    public void setScrollbackLimit(int limit) {
        scrollbackLimit = limit;
        trimScrollback();
    }

    public void shiftWindowDown() {
        // Unlike appendLine, this neither trims the scrollback nor moves scrollOffset.
        windowTop++;
        ensureLines();
    }

    public void shiftWindowUp() {
        if (windowTop > 0) {
            windowTop--;
        }
        ensureLines();
    }

    public int getWindowStart() {
        return windowTop;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    public int getRows() {
        return rowCount;
    }

    public void setRows(int rows) {
        rowCount = rows;
        ensureLines();
        // Shrinking drops lines from the bottom. For example, windowTop 0 with 24 rows set to 20
        // leaves 20 lines and moves cursorY from 23 to 19.
        while (lines.size() > windowTop + rowCount) {
            lines.remove(lines.size() - 1);
        }
        if (cursorY >= windowTop + rowCount) {
            cursorY = windowTop + rowCount - 1;
        }
        if (scrollOffset > windowTop) {
            scrollOffset = windowTop;
        }
    }

    public int getColumns() {
        return columnCount;
    }

    /** Sets the width and brings every row to it, cutting or padding with spaces. */
    public void setColumns(int columns) {
        for (int i = 0; i < lines.size(); i++) {
            final long[] row = lines.get(i);
            if (row.length != columns) {
                final long[] resized = newRow(columns);
                System.arraycopy(row, 0, resized, 0, Math.min(row.length, columns));
                lines.set(i, resized);
            }
        }
        // Existing tab stops survive; new columns get the default stop every 8.
        tabStops = newTabStops(columns, tabStops);
        columnCount = columns;
        // Clamped to columns rather than columns - 1, so a pending-wrap position stays valid.
        if (cursorX > columns) {
            cursorX = columns;
        }
    }

    /** The rows shown in the viewport, from the scroll offset. */
    public long[][] getLines() {
        final long[][] result = new long[rowCount][];
        for (int i = 0; i < rowCount; i++) {
            final int index = scrollOffset + i;
            // Rows past the end are fresh default rows that are not stored in the buffer; rows
            // inside are the live arrays.
            result[i] = index < lines.size() ? lines.get(index) : newRow(columnCount);
        }
        return result;
    }

    /** Every line, scrollback first. */
    public long[][] getScreenLines() {
        return lines.toArray(new long[lines.size()][]);
    }

    /** The screen's cells row after row, so that row * columns + column indexes a cell. */
    public long[] getCurrentLine() {
        final long[] result = new long[rowCount * columnCount];
        for (int i = 0; i < rowCount; i++) {
            final long[] row = lines.get(windowTop + i);
            // For example, with 80 columns, screen row 2 column 5 is at index 165; cells past the
            // end of a shorter row stay 0.
            System.arraycopy(row, 0, result, i * columnCount, Math.min(row.length, columnCount));
        }
        return result;
    }

    public TextAttributes getAttributes() {
        return attributes;
    }

    /** Flags written into every new cell; this buffer sets none. */
    public int getCellFlags() {
        return 0;
    }

    public int getCursorColumn() {
        // cursorX may equal columnCount while a wrap is pending; the getter then reports the last
        // column.
        return Math.min(cursorX, columnCount - 1);
    }

    public void setCursorColumn(int column) {
        cursorX = column;
        // Moving to a column cancels both the pending wrap and any remembered wrap row.
        wrapPending = false;
        wrapRow = -1;
    }

    public int getCursorRow() {
        return cursorY;
    }

    public void setCursorRow(int row) {
        cursorY = row;
        // Only the pending wrap is cleared; wrapRow is left as it was.
        wrapPending = false;
    }

    /** Writes the character at the cursor with the current attributes and moves the cursor on. */
    public void putChar(char character) {
        if (cursorX >= columnCount) {
            // With a wrap pending, the character overwrites the last column rather than moving to
            // a new row.
            cursorX = columnCount - 1;
        }
        // A wide character in the last column is cut to width 1; for example, with 80 columns and
        // cursorX 79 the width is 1.
        final int width = Math.min(CellCodec.getCharWidth(character), columnCount - cursorX);
        final long[] row = lines.get(cursorY);
        if (insertMode) {
            // Moves the rest of the row right by width; cells pushed past the end are lost.
            System.arraycopy(row, cursorX, row, cursorX + width, row.length - cursorX - width);
        }
        // Column 0 is marked wrapped when this row is wrapRow, set by carriageReturn after the row
        // above filled, or when the row already carried the mark.
        final boolean wrapped = cursorX == 0 && (cursorY == wrapRow || CellCodec.isWrapped(row[0]));
        long cell = CellCodec.encode(character, attributes.getForeground(),
                attributes.getBackground(), attributes.isBold(), wrapped,
                attributes.isUnderline(), attributes.isAltCharset(), attributes.isInverse(),
                attributes.isBlink(), getCellFlags(), attributes.isFastBlink(),
                attributes.getExtendedFlags());
        row[cursorX] = cell;
        if (width > 1) {
            // The second column of a wide character is a space with the same colours and flags.
            row[cursorX + 1] = (cell & ~0xFFFFL) | ' ';
        }
        cursorX += width;
        wrapRow = -1;
        // Reaching columnCount makes the next carriage return start a continuation line.
        wrapPending = cursorX >= columnCount;
    }

    public void carriageReturn() {
        // For example, 80 characters written on row 3 leave cursorX at 80 with a wrap pending;
        // this call then sets wrapRow to 4 and cursorX to 0.
        wrapRow = wrapPending ? cursorY + 1 : -1;
        wrapPending = false;
        cursorX = 0;
    }

    /**
     * Moves the cursor one column left. With reverse wrap it goes from the first column to the
     * end of the row above; without {@code keep} the cell it lands on is erased.
     */
    public void backspace(boolean keep) {
        if (cursorX >= columnCount) {
            cursorX = columnCount - 1;
        }
        if (cursorX > 0) {
            cursorX--;
        } else if (reverseWrap && cursorY > windowTop) {
            cursorY--;
            cursorX = columnCount - 1;
        }
        if (!keep) {
            lines.get(cursorY)[cursorX] = blankCell();
        }
        wrapPending = false;
    }

    public boolean[] getTabStops() {
        return tabStops;
    }

    public void tabForward() {
        int x = Math.min(cursorX, columnCount - 1) + 1;
        // The last column acts as a stop; for example, with stops at 8 and 16, the cursor moves
        // from column 3 to 8.
        while (x < columnCount - 1 && !tabStops[x]) {
            x++;
        }
        cursorX = Math.min(x, columnCount - 1);
        wrapPending = false;
    }

    public void tabBackward() {
        int x = Math.min(cursorX, columnCount - 1) - 1;
        // Column 0 acts as a stop; for example, from column 10 the cursor goes back to 8.
        while (x > 0 && !tabStops[x]) {
            x--;
        }
        cursorX = Math.max(x, 0);
        wrapPending = false;
    }

    /** Blanks a rectangle given in screen rows; parts outside the screen are left out. */
    public void clearArea(int x, int y, int width, int height) {
        final long blank = blankCell();
        // Rows are clamped to the screen and columns to each row, so a negative or zero size
        // clears nothing. For example, x 70 and width 20 on 80 columns clears columns 70 to 79.
        final int top = Math.max(y, 0);
        final int bottom = Math.min(y + height, rowCount);
        for (int r = top; r < bottom; r++) {
            final long[] row = lines.get(windowTop + r);
            final int left = Math.max(x, 0);
            final int right = Math.min(x + width, row.length);
            for (int c = left; c < right; c++) {
                row[c] = blank;
            }
        }
    }

    /** Blanks count cells from the given column of a screen row. */
    public void eraseCharacters(int x, int y, int count) {
        clearArea(x, y, count, 1);
    }

    public boolean isAutoWrap() {
        return autoWrap;
    }

    public void setAutoWrap(boolean autoWrap) {
        this.autoWrap = autoWrap;
    }

    public boolean isOriginMode() {
        return originMode;
    }

    public void setOriginMode(boolean originMode) {
        this.originMode = originMode;
    }

    public void setInsertMode(boolean insertMode) {
        this.insertMode = insertMode;
    }

    public void setReverseWrap(boolean reverseWrap) {
        this.reverseWrap = reverseWrap;
    }

    /** The screen as text, one line per row, trailing spaces left out. */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Reads the screen rows from windowTop, not the scrolled viewport.
        for (int i = 0; i < rowCount; i++) {
            final long[] row = lines.get(windowTop + i);
            int end = row.length;
            // Only spaces count as trailing; for example, "ab  " gives "ab".
            while (end > 0 && CellCodec.getChar(row[end - 1]) == ' ') {
                end--;
            }
            for (int c = 0; c < end; c++) {
                sb.append(CellCodec.getChar(row[c]));
            }
            if (i < rowCount - 1) {
                sb.append('\n');
            }
        }
        return sb.toString();
    }
}
