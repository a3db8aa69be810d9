/*
 * Emulates a character-cell terminal screen over two TerminalBuffer instances: a main one with
 * scrollback and an alternate one, with activeBuffer pointing at the one in use. Escape-sequence
 * handlers call public methods such as putChar, lineFeed, setMode, applyGraphicRendition and
 * eraseInDisplay. These move the cursor, shift rows and record touched screen rows in dirtyRows.
 * The buffer keeps cursor rows as absolute line indices; they become screen rows by subtracting
 * the window start. Scroll region and saved cursor each have a main and an alternate copy, chosen
 * by the alternateScreen flag. Output reaches the host through TerminalCallback and the view
 * through ScreenListener and TerminalRenderer.
 */
package com.valmenex.terminal.emulator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.valmenex.terminal.TerminalCallback;
import com.valmenex.terminal.buffer.CellCodec;
import com.valmenex.terminal.buffer.TerminalBuffer;
import com.valmenex.terminal.completion.CompletionGroup;
import com.valmenex.terminal.colors.ColorScheme;
import com.valmenex.terminal.colors.ColorSchemes;
import com.valmenex.terminal.style.TerminalMetrics;
import com.valmenex.terminal.graphics.TextAttributes;
import com.valmenex.terminal.util.GridMath;
import com.valmenex.terminal.util.log.ExceptionLogger;

import java.util.Arrays;
import java.util.Locale;
import org.apache.commons.lang3.ArrayUtils;
import timber.log.Timber;

public class TerminalEmulator {

    /**
     * Builds both buffers at the given size and resets the modes. The renderer is created last,
     * after the buffers exist, and receives this emulator. rawData is stored as the given
     * reference and returned by getRawData.
     */
    public TerminalEmulator(int columns, int rows, byte[] rawData) {

        initBuffers(columns, rows);
        savedCursorX = savedCursorY = altSavedCursorX = altSavedCursorY = 0; // Initial saved cursor column/row (upper left).
        this.rawData = rawData;
        renderer = new TerminalRenderer(this);

    }

    /**
     * Holds the scroll top and scroll bottom values when the alternate screen is not active.
     */
    private int scrollTop;
    private int scrollBottom;

    /**
     * Holds the scroll top and scroll bottom values when the alternate screen is active.
     */
    private int savedScrollTop;
    private int savedScrollBottom;

    /**
     * All editing and reading go through this buffer. It is buffers[0] on the main screen and
     * buffers[1] while the alternate screen is on.
     */
    private TerminalBuffer activeBuffer;
    /**
     * Index 0 holds the main buffer and index 1 the alternate buffer; initBuffers creates both
     * with the same size.
     */
    private TerminalBuffer[] buffers = new TerminalBuffer[2];
    private String pendingText;

    private String windowTitle;
    private String iconName;

    private CompletionGroup marker;

    /**
     * Set by private mode 1 and only read back through isControlCursorViaCsi.
     */
    private boolean controlCursorViaCsi;

    private boolean cursorEnabled;
    private boolean lineFeedMode;
    /**
     * Selects which buffer is active and which copy of the scroll region and saved cursor the
     * getters and setters use.
     */
    private boolean alternateScreen;
    private boolean reverseVideo;
    private boolean inputBlocked;
    private byte[] rawData;

    private int savedCursorX;
    private int savedCursorY;
    private int altSavedCursorX;
    private int altSavedCursorY;

    private TerminalCallback terminalCallback;

    private final TerminalRenderer renderer;
    /**
     * One flag per visible screen row, not per buffer line. markLineDirty ignores indices outside
     * it, and resize reallocates it after the row count changes.
     */
    private boolean[] dirtyRows;
    private Bitmap bitmap;

    /**
     * Last bitmap from the renderer. renderBitmap replaces it when the requested size changes;
     * getRenderedBitmap only re-renders while one exists.
     */
    private Bitmap cachedBitmap;

    private ScreenListener screenListener;
    /**
     * When false, notifyCursorChanged sends nothing to the screen listener.
     */
    private boolean online = true;

    private TerminalMetrics fontMetrics = new TerminalMetrics();

    /**
     * Accepts background codes 40–49 and 100–107. 48 and 49 are included so applyGraphicRendition
     * can route them to extended or default handling.
     */
    private static final boolean isBackgroundColorCode(int code) {

        return (40 <= code && code <= 49) ||
                (100 <= code && code <= 107);

    }

    /**
     * Accepts foreground codes 30–39 and 90–97, including 38 for extended colours and 39 for the
     * default.
     */
    private static final boolean isForegroundColorCode(int code) {

        return (30 <= code && code <= 39) ||
                (90 <= code && code <= 97);

    }


    /**
     * Maps foreground codes to palette indices: 30–37 give 0–7 and 90–97 give 8–15, so 31 gives 1
     * and 92 gives 10. 39 and every other code give -1.
     */
    private static final int getForegroundIndex(int code) {

        return code == 39 ? -1 :
                (30 <= code && code <= 37) ? code - 30 :
                        ((90 <= code && code <= 97) ? (code - 90) + 8 : -1);

    }

    /**
     * Same mapping for backgrounds: 41 gives 1, 103 gives 11, and 49 or any other code gives -1.
     */
    private static final int getBackgroundIndex(int code) {

        return code == 49 ? -1 :
                (40 <= code && code <= 47) ? code - 40 :
                        ((100 <= code && code <= 107) ? (code - 100) + 8 : -1);

    }

    /**
     * 38 and 48 introduce colours whose value applyGraphicRendition reads from the following
     * parameters.
     */
    private static final boolean isExtendedColorCode(int code) {

        return code == 38 || code == 48;

    }

    /**
     * The main buffer must be active before the rest runs, because resetState sizes the scroll
     * region from getRows of the active buffer. dirtyRows must be allocated before markAllDirty
     * fills it.
     */
    private void initBuffers(int columns, int rows) {

        buffers[0] = new TerminalBuffer(columns, rows);
        buffers[1] = new TerminalBuffer(columns, rows);
        activeBuffer = buffers[0];
        cursorEnabled = true;
        allocateDirtyRows();
        markAllDirty();
        resetState();

    }

    /**
     * Writes the saved row of the current screen. resize uses this with setSavedX to pull the
     * saved position inside a smaller screen.
     */
    private void setSavedY(int y) {

        if (!isAlternateScreen())
            savedCursorY = y;
        else
            altSavedCursorY = y;

    }

    private void setSavedX(int x) {

        if (!isAlternateScreen())
            savedCursorX = x;
        else
            altSavedCursorX = x;

    }

    /**
     * Writes the region copy that getScrollTop reads for the current screen, so a region set on
     * the alternate screen leaves the main one untouched.
     */
    private void setScrollTop(int scrollTop) {

        if (!alternateScreen)
            this.scrollTop = scrollTop;
        else
            savedScrollTop = scrollTop;

    }

    private void setScrollBottom(int scrollBottom) {

        if (!alternateScreen)
            this.scrollBottom = scrollBottom;
        else
            savedScrollBottom = scrollBottom;

    }

    /**
     * Clears the line-feed, reverse-video and alternate-screen flags and unblocks input. Both
     * region copies are set to the full screen, for example rows 0 to 23 for 24 rows.
     */
    private void resetState() {

        lineFeedMode = reverseVideo = alternateScreen = false;
        setInputBlocked(false);
        scrollTop = 0;
        scrollBottom = getRows() - 1;
        savedScrollTop = 0;
        savedScrollBottom = getRows() - 1;

    }

    private void clearDirtyRows() {

        Arrays.fill(dirtyRows, false);

    }

    private void allocateDirtyRows() {

        dirtyRows = new boolean[getRows()];

    }

    private void markAllDirty() {

        Arrays.fill(dirtyRows, true);

    }

    public boolean isInputBlocked() {

        return inputBlocked;

    }

    public void setInputBlocked(boolean inputBlocked) {

        this.inputBlocked = inputBlocked;

    }

    private int getSavedY() {

        return !isAlternateScreen() ? savedCursorY : altSavedCursorY;

    }

    private int getSavedX() {

        return !isAlternateScreen() ? savedCursorX : altSavedCursorX;

    }

    /**
     * Scrolls the region down by one line. Walking upward from bottom-1, each row moves one row
     * down, then a blank row fills scrollTop; with top 0 and bottom 3, rows 2, 1 and 0 move to 3,
     * 2 and 1. The old scrollBottom row is dropped. Nothing happens unless top is above bottom.
     * The scrollRegionSet argument is not read.
     */
    protected void scrollRegionDown(boolean scrollRegionSet, int scrollTop, int scrollBottom) {

        if (scrollTop < scrollBottom) {

            final int sy = activeBuffer.getWindowStart();

            // Bottom-up order matters: going top-down would overwrite row i+1 with row i before
            // row i+1 had been moved.
            for (int i = scrollBottom - 1; i >= scrollTop; i--) {

                final int targetRow = sy + i + 1;
                final long[] rowY2 = activeBuffer.getRow(sy + i);

                activeBuffer.clearRow(targetRow);
                activeBuffer.setRow(targetRow, rowY2);

            }

            activeBuffer.setRow(sy + scrollTop, activeBuffer.newBlankRow(getColumns()));
            // markLinesDirty has an exclusive end, so this marks scrollTop-1 through scrollBottom;
            // markLineDirty skips -1.
            markLinesDirty(scrollTop - 1, scrollBottom + 1);

        }

    }

    /**
     * Clears the tab stop at the cursor column. A cursor parked at the column count, one past the
     * last cell, has no stop and is skipped.
     */
    private void clearCursorLineDirty() {

        final int cx = getCursorX();
        if (cx < getColumns())
            activeBuffer.getTabStops()[cx] = false;

    }

    /**
     * Clears every tab stop of the active buffer.
     */
    private void clearBufferDirtyFlags() {

        final boolean[] dirtyLines = activeBuffer.getTabStops();
        for (int i = 0; i < dirtyLines.length; i++)
            dirtyLines[i] = false;
    }

    /**
     * Clears only the rows of the visible window, from the window start for getRows rows;
     * scrollback above it is untouched.
     */
    protected void clearVisibleLines() {

        for (int i = activeBuffer.getWindowStart(), max = i + getRows(); i < max; i++)
            activeBuffer.clearRow(i);

    }

    /**
     * Out-of-range rows are ignored rather than thrown, including the -1 that callers produce with
     * scrollTop-1.
     */
    protected void markLineDirty(int line) {

        if ((line >= 0) && (line < dirtyRows.length))
            dirtyRows[line] = true;

    }

    /**
     * Marks the half-open range [from, to).
     */
    protected void markLinesDirty(int from, int to) {

        for (int i = from; i < to; i++)
            markLineDirty(i);

    }

    /**
     * True whenever the current screen's region differs from the full screen. lineFeed uses this
     * to choose between appending to scrollback and scrolling inside the region.
     */
    protected boolean isScrollRegionSet() {

        return (getScrollTop() != 0) ||
                (getScrollBottom() != getRows() - 1);

    }

    /**
     * resize passes the new row count in the parameter named columns and the new column count in
     * rows. On the main screen, a shrink moves the window down one line per removed row, but only
     * when the cursor row is at or below the new row count. On the alternate screen, the surplus
     * rows are removed instead. Growth appends rows of the new width when the width is unchanged
     * or the alternate screen is on. The region is then reset to the full new height.
     */
    private void resizeRows(final int columns, final int rows, final int oldRows, final int oldColumns,
                            final int sy) {

        if (columns < oldRows) { // Detect rows shrinking

            if (!alternateScreen) {

                if (getCursorY() >= columns) {

                    for (int row_ = columns; row_ < oldRows; row_++) {

                        activeBuffer.shiftWindowDown();
                        // The viewport follows the window, so isAtBottom stays true.
                        activeBuffer.setScrollOffset(activeBuffer.getWindowStart());

                    }

                }

            } else // If there are some unnecesary rows, remove them
                for (int row_ = columns; row_ < oldRows; row_++)
                    activeBuffer.removeRow(sy + row_);

        } else if ((columns > oldRows) && // Detect rows expansion
                ((rows == oldColumns) || isAlternateScreen())) { // Only if the column count is unchanged
            // or in alternate buffer

            int row_ = oldRows;
            // Example: growing from 24 to 30 rows on the alternate screen adds rows at window
            // offsets 24 through 29.
            while (row_ < columns) {

                activeBuffer.setRow(sy + row_, activeBuffer.newRow(rows));
                row_++;

            }

        }

        setScrollTop(0);
        setScrollBottom(columns - 1);

        // Set last; resize then sizes dirtyRows through getRows, which reads this value.
        activeBuffer.setRows(columns);

    }

    /**
     * Rewraps lines to a new width. On the main screen every buffer line, scrollback included, is
     * visited in order. When narrowing, cells past the new width move onto the next line if that
     * line is a continuation (wrapped flag in its first cell). Otherwise they go into a new
     * continuation line, but only if any of them hold content. When widening, a continuation line
     * is pulled back into its predecessor, whole if it fits or in part otherwise. The alternate
     * screen is only truncated or padded.
     */
    private void reflowColumns(final int columns, final int rows, final int oldRows, final int oldColumns,
                               final int sy) {

        if (columns < oldColumns) { // Detect columns shrink

            if (!isAlternateScreen()) { // if we are not in alternate buffer

                // The bound is re-read each pass, so a line inserted at i+1 is visited next.
                // Overflow wider than the new width, such as 140 cells when going from 200 to 60,
                // is therefore split again on the following pass.
                for (int i = 0; i < activeBuffer.getLineCount() - 1; i++) {

                    // Row on i-th position
                    long[] row = activeBuffer.getRow(i);
                    // Row on i + 1 position
                    final long[] rowAfter = activeBuffer.getRow(i + 1);

                    // Rewrite i-th row cut to {columns} width
                    final long[] dstRow = activeBuffer.newRow(columns);

                    // Merge case. With 80-cell rows and a new width of 60, tmp gets 80+80-60 = 100
                    // cells: the 20 cut from this row followed by the whole next row. tmp replaces
                    // the next row, and the next pass splits it again.
                    if (CellCodec.isWrapped(rowAfter[0])) { // If we need to concat our text

                        // The flag must be cleared before the copy, or it would end up on a cell
                        // in the middle of tmp; it is set again on tmp's first cell.
                        rowAfter[0] = CellCodec.setWrapped(rowAfter[0], false); // Remove flag

                        final long[] tmp = activeBuffer.newRow(row.length + rowAfter.length - columns);

                        System.arraycopy(row, 0, dstRow, 0, columns);
                        System.arraycopy(row, columns, tmp, 0, row.length - columns);
                        System.arraycopy(rowAfter, 0, tmp, row.length - columns, rowAfter.length);
                        tmp[0] = CellCodec.setWrapped(tmp[0], true); // mark as continuation line

                        activeBuffer.setRow(i, dstRow);
                        activeBuffer.setRow(i + 1, tmp);

                    } else {

                        // The overflow row is at least the new width, so an inserted continuation
                        // is a full row. From 80 to 60 columns it is 60 cells, with the 20 cut
                        // cells at the front.
                        final long[] tmp = activeBuffer.newRow(row.length - columns < columns ? columns : row.length - columns);

                        System.arraycopy(row, 0, dstRow, 0, columns);
                        System.arraycopy(row, columns, tmp, 0, row.length - columns);
                        activeBuffer.setRow(i, dstRow);

                        for (int j = 0, length = tmp.length; j < length; j++) {

                            // A cell counts as empty only when its whole encoded value is 0x20 or
                            // 0. A space carrying attributes therefore counts as content and
                            // forces a continuation line.
                            if ((tmp[j] != 0x20) && (tmp[j] != 0x00)) {

                                // Too long to fit, move the rest to a continuation line
                                tmp[0] = CellCodec.setWrapped(tmp[0], true);

                                // A line inserted below row i pushes later lines down one, so the
                                // cursor row is advanced unless line i is the cursor's own row.
                                // The window is then shifted down one and the viewport set to the
                                // new window start.
                                activeBuffer.insertRow(i + 1, tmp);
                                if (i == activeBuffer.getCursorRow()) {
                                    // The cursor is on this row; leave it there.
                                } else {

                                    activeBuffer.setCursorRow(activeBuffer.getCursorRow() + 1); // just set a position to the next row

                                }

                                activeBuffer.shiftWindowDown();
                                activeBuffer.setScrollOffset(getScrollbackRows());

                                break;

                            }

                        }

                    }

                }

                // The loop stops before the last line because it reads line i+1. The last line is
                // only cut, and its overflow is appended as a continuation when it holds content.
                final long[] row = activeBuffer.getRow(activeBuffer.getLineCount() - 1);
                final long[] dstRow = activeBuffer.newRow(columns);
                final long[] tmp = activeBuffer.newRow(row.length - columns < columns ? columns : row.length - columns);

                System.arraycopy(row, 0, dstRow, 0, columns);
                System.arraycopy(row, columns, tmp, 0, row.length - columns);
                activeBuffer.setRow(activeBuffer.getLineCount() - 1, dstRow);

                // Only the first oldColumns - columns cells of tmp came from the line, so only
                // those are checked.
                for (int i = 0; i < oldColumns - columns; i++) {

                    if ((tmp[i] != 0x20) && (tmp[i] != 0x00)) {

                        // Too long to fit, move the rest to a continuation line
                        tmp[0] = CellCodec.setWrapped(tmp[0], true);
                        activeBuffer.insertRow(activeBuffer.getLineCount(), tmp);
                        // After the append, the cut line sits at lineCount-2; that index is
                        // compared with the cursor row.
                        if (activeBuffer.getLineCount() - 2 == activeBuffer.getCursorRow()) {
                            // The cursor is on this row; leave it there.
                        } else {

                            activeBuffer.setCursorRow(activeBuffer.getCursorRow() + 1); // just set a position to the next row

                        }

                        activeBuffer.shiftWindowDown();
                        activeBuffer.setScrollOffset(getScrollbackRows());

                        break;

                    }

                }

            } else { // We are in alternate buffer

                // Alternate screen: visible rows are cut to the new width and the cut cells are
                // lost.
                for (int row_ = 0; row_ < oldRows; row_++) {

                    long[] dstRow;
                    final long[] row = activeBuffer.getRow(sy + row_);

                    dstRow = activeBuffer.newRow(columns);
                    System.arraycopy(row, 0, dstRow, 0, columns);
                    activeBuffer.setRow(sy + row_, dstRow);

                }

            }

        } else if (oldColumns < columns) {   // Detect columns expand

            // Alternate-screen rows are copied into wider blank rows. The min handles a row that
            // is already wider than the target.
            if (isAlternateScreen()) {

                for (int row_ = 0; row_ < oldRows; row_++) {

                    final long[] row = activeBuffer.getRow(sy + row_);

                    final long[] tmp = activeBuffer.newRow(columns);
                    System.arraycopy(row, 0, tmp, 0, (row.length < columns) ? row.length : columns);
                    activeBuffer.setRow(sy + row_, tmp);

                }

            } else {

                // Widening pass over main-screen lines; as when narrowing, the last line is
                // handled after the loop.
                for (int i = 0; i < activeBuffer.getLineCount() - 1; i++) {

                    final long[] row = activeBuffer.getRow(i);

                    final long[] rowAfter = activeBuffer.getRow(i + 1);

                    // A line whose successor is not a continuation is only padded to the new
                    // width.
                    if (!CellCodec.isWrapped(rowAfter[0])) {

                        final long[] dstRow = activeBuffer.newRow(columns);
                        System.arraycopy(row, 0, dstRow, 0, row.length);
                        activeBuffer.setRow(i, dstRow);

                        continue;

                    } else { // only for lines that are to be concated

                        // Get last nonempty column
                        int lastNonempty;
                        // Scans back for the last cell with content. The scan stops at index 0, so
                        // a continuation without content still counts one cell.
                        for (lastNonempty = rowAfter.length - 1; lastNonempty > 0; lastNonempty--) {

                            if ((rowAfter[lastNonempty] != 0x20) && (rowAfter[lastNonempty] != 0x00))
                                break;

                        }

                        long[] dstRow = activeBuffer.newRow(columns);
                        rowAfter[0] = CellCodec.setWrapped(rowAfter[0], false); // Remove flag

                        // Example of widening from 60 to 80 columns. A continuation whose last
                        // content is at index 9 needs 60+10 = 70 cells, so it is merged whole. One
                        // ending at index 29 needs 90: 20 cells are pulled up and cells 20 to 29
                        // stay behind as a shorter continuation.
                        if (oldColumns + lastNonempty + 1 <= columns) {

                            System.arraycopy(row, 0, dstRow, 0, oldColumns);
                            System.arraycopy(rowAfter, 0, dstRow, oldColumns, lastNonempty + 1);
                            activeBuffer.setRow(i, dstRow);

                            // Remove the following row
                            activeBuffer.removeRow(i + 1);
                            // Removing the line below i moves later lines up one, so the cursor
                            // row is decremented unless the merge happened on its own line. The
                            // window is then shifted up one to match.
                            if (i == activeBuffer.getCursorRow()) {
                                // The cursor is on this row; leave it there.
                            } else {

                                activeBuffer.setCursorRow(activeBuffer.getCursorRow() - 1); // just set a position to the previous row

                            }

                            activeBuffer.shiftWindowUp();
                            activeBuffer.setScrollOffset(getScrollbackRows());

                        } else {

                            final long[] tmp = activeBuffer.newRow(columns);

                            System.arraycopy(row, 0, dstRow, 0, oldColumns);
                            System.arraycopy(rowAfter, 0, dstRow, oldColumns, columns - oldColumns);
                            System.arraycopy(rowAfter, columns - oldColumns, tmp, 0, (lastNonempty + 1) - columns + oldColumns);
                            // The remainder keeps the continuation flag, so a later widening can
                            // merge it again.
                            tmp[0] = CellCodec.setWrapped(tmp[0], true); // mark as continuation line

                            activeBuffer.setRow(i, dstRow);
                            activeBuffer.setRow(i + 1, tmp);

                        }

                    }

                }

                // The last line has no successor to merge, so it is only padded to the new width.
                final long[] row = activeBuffer.getRow(activeBuffer.getLineCount() - 1);
                final long[] dstRow = activeBuffer.newRow(columns);

                System.arraycopy(row, 0, dstRow, 0, row.length);

                activeBuffer.setRow(activeBuffer.getLineCount() - 1, dstRow);

            }

        }

        // The buffer's width is recorded after every row has been rebuilt for it.
        activeBuffer.setColumns(columns);

    }

    /**
     * Does nothing when the flag already has the requested value. The flag is set first, so
     * getScrollTop, getSavedX and the branches inside resize already see the new screen. Entering
     * copies the main scroll region into the alternate copy and clears the dirty flags. Leaving
     * marks every row dirty so the main screen is redrawn. A size mismatch is only fixed when a
     * TerminalCallback is set.
     */
    protected final void setAlternateScreen(boolean alternateScreen) {

        if (this.alternateScreen != alternateScreen) {

            this.alternateScreen = alternateScreen;
            if (alternateScreen) { // If we set alternate screen

                activeBuffer = buffers[1];

                // The now-active alternate buffer is resized to the main buffer's size, so both
                // screens end up the same size.
                if (activeBuffer.getColumns() != buffers[0].getColumns() ||
                        activeBuffer.getRows() != buffers[0].getRows())
                    if (terminalCallback != null)
                        resize(buffers[0].getRows(), buffers[0].getColumns());

                // Save scroll region
                savedScrollTop = scrollTop;
                savedScrollBottom = scrollBottom;
                clearDirtyRows();

            } else {

                activeBuffer = buffers[0];

                // As on entry, in the other direction: the main buffer takes the alternate
                // buffer's size.
                if (activeBuffer.getColumns() != buffers[1].getColumns() ||
                        activeBuffer.getRows() != buffers[1].getRows())
                    if (terminalCallback != null)
                        resize(buffers[1].getRows(), buffers[1].getColumns());

                markAllDirty();

            }

        }

    }

    public boolean isAlternateScreen() {

        return alternateScreen;

    }

    /**
     * Sends the host the current row count with 132 columns for wide mode or 80 otherwise.
     */
    private void notifyResize(boolean isWide) {

        if (terminalCallback != null)
            terminalCallback.onResize(getRows(), isWide ? 132 : 80);

    }

    /**
     * Scrolls the region up by one line. Rows scrollTop+1 through scrollBottom each move up one,
     * the old scrollTop row is dropped, and a blank row fills scrollBottom. With top 0 and bottom
     * 3, rows 1, 2 and 3 move to 0, 1 and 2. When top equals bottom, the loop is empty and that
     * single row is blanked.
     */
    protected void scrollRegionUp(boolean scrollRegionSet, int scrollTop, int scrollBottom) {

        final int sy = activeBuffer.getWindowStart();
        for (int i = scrollTop + 1; i < (scrollBottom + 1); i++) {

            final long[] rowY2 = activeBuffer.getRow(sy + i);

            activeBuffer.clearRow(sy + i);
            activeBuffer.setRow(sy + i - 1, rowY2);

        }

        activeBuffer.setRow(sy + scrollBottom, activeBuffer.newBlankRow(getColumns()));

        markLinesDirty(scrollTop - 1, scrollBottom + 1);

    }

    public String getPendingText() {

        return pendingText;

    }

    /**
     * Also raises the pending flag, which stays set until setPendingTextSet(false) is called.
     */
    public void setPendingText(String text) {

        this.pendingText = text;
        this.pendingTextSet = true;

    }

    /**
     * Releases the renderer's resources and the cached bitmap reference. The next renderBitmap
     * builds a new bitmap; until then getRenderedBitmap returns null.
     */
    public void clearRenderCache() {

        renderer.recycle();
        cachedBitmap = null;

    }

    public boolean isPendingTextSet() {

        return pendingTextSet;

    }

    /**
     * Returns -1 when there is no bitmap; this width getter also treats a recycled bitmap as
     * absent.
     */
    public int getBitmapWidth() {

        return ((bitmap == null) || bitmap.isRecycled()) ? -1 : bitmap.getWidth();

    }

    public int getBitmapHeight() {

        return (bitmap == null) ? -1 : bitmap.getHeight();

    }

    public byte[] getRawData() {

        return rawData;

    }

    public ColorScheme getRendererState() {

        return renderer.getColorScheme();

    }

    /**
     * Replaces the live scheme with a copy of the registered scheme that has the same id,
     * discarding palette changes. If the clone fails, the current scheme stays and the trace is
     * printed. Listeners are notified in both cases.
     */
    public void resetColorScheme() {

        final ColorScheme scheme = ColorSchemes.getScheme(renderer.getColorScheme().getId());

        try {

            renderer.setColorScheme(scheme.copy());

        } catch (CloneNotSupportedException cnse) {

            ThrowableExtension.printStackTrace(cnse);

        }

        notifyCursorChanged();

    }

    /**
     * Writes the character left of the cursor params more times through putChar, so wrapping and
     * dirty marking apply. At column 0 nothing is repeated.
     */
    public void repeatLastChar(int params) {

        if (getCursorX() != 0) {

            final long c = activeBuffer.getRow(activeBuffer.getWindowStart() + getCursorY())[getCursorX() - 1];

            for (int i = 0; i < params; i++)
                putChar(CellCodec.getChar(c));

        }

    }

    public boolean isControlCursorViaCsi() {

        return controlCursorViaCsi;

    }

    /**
     * Moves the cursor one row, or scrolls the region when the cursor sits on its edge: up from
     * scrollTop scrolls the region down, and down from scrollBottom scrolls it up. Otherwise the
     * move is bounded only by the screen, not the region.
     */
    public void moveCursorVertical(boolean isUp) {

        final int rowOnScreen = getCursorY();

        if (isUp) {

            if (rowOnScreen == getScrollTop())
                scrollRegionDown(isScrollRegionSet(), getScrollTop(), getScrollBottom());
            else
                moveCursorWithinRegion(getCursorX(), getCursorY() - 1, 0);

        } else {

            if (rowOnScreen == getScrollBottom())
                scrollRegionUp(isScrollRegionSet(), getScrollTop(), getScrollBottom());
            else
                moveCursorWithinRegion(getCursorX(), getCursorY() + 1, 0);

        }

    }

    /**
     * Inserts params blank rows at the cursor inside the region, pushing rows toward scrollBottom
     * and dropping those pushed past it. Example: region 0–23, cursor 5, params 3; each pass
     * removes row 23 and inserts a blank at 5, so rows 5–20 end up at 8–23. Nothing happens with
     * the cursor on or below scrollBottom, and params is capped at the rows left in the region.
     */
    public void insertLines(int params) {

        int cursorY = getCursorY();
        int scrollTop = getScrollTop();
        int scrollBottom = getScrollBottom();
        final int sy = activeBuffer.getWindowStart();

        if ((cursorY + params < scrollTop) || (cursorY >= scrollBottom))
            return;

        cursorY = Math.max(cursorY, scrollTop);
        params = Math.min(params, scrollBottom - cursorY + 1);

        final long[] blankRow = activeBuffer.newBlankRow(getColumns()); // Blank row to fill in
        for (int i = 0; i < params; i++) {

            activeBuffer.removeRow(sy + scrollBottom);
            // Each inserted row is a separate clone of the blank row, so later writes to one row
            // do not appear in another.
            activeBuffer.insertRow(sy + cursorY, ArrayUtils.clone(blankRow));

        }

        markLinesDirty(cursorY, scrollBottom + 1);

    }

    /**
     * Mirror of insertLines: removes params rows at the cursor and inserts blanks at scrollBottom,
     * pulling the rows below upward. Example: region 0–23, cursor 5, params 2; rows 5 and 6 are
     * removed, rows 7–23 move to 5–21, and rows 22 and 23 become blank. The guard and cap are the
     * same as in insertLines.
     */
    public void deleteLines(int params) {

        int cursorY = getCursorY();
        int scrollTop = getScrollTop();
        int scrollBottom = getScrollBottom();
        final int sy = activeBuffer.getWindowStart();
        final long[] blankRow = activeBuffer.newBlankRow(getColumns()); // Blank row to fill in

        if ((cursorY + params < scrollTop) || (cursorY >= scrollBottom))
            return;

        cursorY = Math.max(cursorY, scrollTop);
        params = Math.min(params, scrollBottom - cursorY + 1);

        for (int i = 0; i < params; i++) {
            activeBuffer.removeRow(sy + cursorY);
            activeBuffer.insertRow(sy + scrollBottom, ArrayUtils.clone(blankRow));
        }

        markLinesDirty(cursorY, scrollBottom + 1);

    }

    /**
     * The buffer erases from the cursor position; only the cursor row is marked dirty.
     */
    public void eraseCharacters(int params) {

        activeBuffer.eraseCharacters(getCursorX(), getCursorY(), params);
        markLineDirty(getCursorY());

    }

    public boolean isLineFeedMode() {

        return lineFeedMode;

    }

    public CompletionGroup getMarker() {

        return marker;

    }

    public TerminalMetrics getFontMetrics() {

        return fontMetrics;

    }

    /**
     * Inserts params blanks at the cursor, shifting the rest of the row right and dropping cells
     * pushed past its end. Example: 80 columns, cursor 78, params 5; params becomes 2, nothing is
     * shifted, and cells 78 and 79 become blanks.
     */
    public void insertBlanks(int params) {

        final TextAttributes attributes = activeBuffer.getAttributes();
        final int cursorX = getCursorX();
        final int cursorY = getCursorY();
        int visibleColumnsCount = activeBuffer.getColumns() - cursorX;
        params = Math.min(visibleColumnsCount, params);

        long blankWithAttributes;
        // Blanks are space cells with the current colours and style bits, so the inserted gap
        // shows the background in effect.
        blankWithAttributes = CellCodec.encode(0x20L, attributes.getForeground(),
                attributes.getBackground(), attributes.isBold(),
                false, attributes.isUnderline(),
                attributes.isAltCharset(), attributes.isInverse(),
                attributes.isBlink(), activeBuffer.getCellFlags(),
                attributes.isFastBlink(), attributes.getExtendedFlags());

        final int sy = activeBuffer.getWindowStart();
        final long[] row = activeBuffer.getRow(sy + cursorY);
        // System.arraycopy handles overlapping ranges in the same array as if through a temporary
        // copy, so the right shift does not smear cells.
        System.arraycopy(row, cursorX, row, cursorX + params, row.length - params - cursorX);

        for (int j = cursorX; j < (cursorX + params); j++)
            row[j] = blankWithAttributes;

        markLineDirty(cursorY);

    }

    /**
     * Turns the marker's linear position back into a column and row: with 80 columns, position 165
     * gives (5, 2). Returns null when no marker is set.
     */
    public Point getCursorPosition() {

        if (marker != null) {

            final int groupStart = marker.getPosition();
            final int columns = getBuffer().getColumns();

            return new Point(groupStart % columns,
                    groupStart / columns);

        }

        return null;

    }

    public boolean isAtBottom() {

        // The view counts as at the bottom when the viewport starts at the window start.
        return activeBuffer.getScrollOffset() == activeBuffer.getWindowStart();

    }

    /**
     * Deletes params cells at the cursor, pulling the rest of the row left and clearing the
     * vacated cells at the end. Example: 80 columns, cursor 10, params 3; cells 13–79 move to
     * 10–76 and cells 77–79 are cleared.
     */
    public void deleteCharacters(int params) {

        final int cursorX = getCursorX();
        int visibleColumnsCount = getColumns() - cursorX;
        params = Math.min(visibleColumnsCount, params);

        final long[] row = activeBuffer.getRow(activeBuffer.getWindowStart() + getCursorY());
        System.arraycopy(row, cursorX + params, row, cursorX, row.length - cursorX - params);
        activeBuffer.clearArea(getColumns() - params, getCursorY(), params, 1);

        markLineDirty(getCursorY());

    }

    public void scrollRegionDownBy(int params) {

        // Repeats a one-line scroll params times, rereading the region on each pass.
        for (int i = 0; i < params; i++)
            scrollRegionDown(isScrollRegionSet(), getScrollTop(), getScrollBottom());

    }

    @Override
    public String toString() {

        return getClass().getName() + "\r\n" + activeBuffer.toString();

    }

    public void scrollRegionUpBy(int params) {

        for (int i = 0; i < params; i++)
            scrollRegionUp(isScrollRegionSet(), getScrollTop(), getScrollBottom());

    }

    /**
     * Clears tab stops by mode: 0 clears the stop at the cursor column, 3 clears all stops, and
     * other values are ignored.
     */
    public void clearDirtyForMode(int type) {
        switch (type) {
            case 0:
                clearCursorLineDirty();
                break;

            case 3:
                clearBufferDirtyFlags();
                break;

            default:
                break;
        }
    }

    public boolean isReverseVideo() {

        return reverseVideo;


    }

    public int getScrollTop() {

        // Both region getters read the copy that belongs to the current screen.
        return !alternateScreen ? scrollTop : savedScrollTop;

    }

    protected int getScrollBottom() {

        return !alternateScreen ? scrollBottom : savedScrollBottom;

    }

    /**
     * Erases part of the screen. Mode 0 clears from the cursor through scrollBottom, mode 1 from
     * scrollTop through the cursor cell, and mode 2 the whole visible screen; other values do
     * nothing. Any exception from the buffer goes to the exception handler and the cursor and
     * region are logged, so the caller never sees it.
     */
    public void eraseInDisplay(int params) {

        final int cursorX = getCursorX();
        final int cursorY = getCursorY();
        final int scrollTop = getScrollTop();
        final int scrollBottom = getScrollBottom();

        try {
            switch (params) {
                case 0: // clear from cursor to screen end

                    activeBuffer.clearArea(cursorX, cursorY, getColumns() - cursorX, 1);
                    activeBuffer.clearArea(0, cursorY + 1, getColumns(), (scrollBottom - cursorY) + 1);

                    markLinesDirty(cursorY, scrollBottom + 1);

                    break;

                case 1: // clear from cursor to screen beginning

                    activeBuffer.clearArea(0, cursorY, cursorX + 1, 1);
                    activeBuffer.clearArea(0, scrollTop, getColumns(), cursorY - scrollTop);
                    markLinesDirty(0, cursorY);

                    break;

                case 2: // clear screen
                    activeBuffer.clearArea(0, 0, getColumns(), getRows());
                    markLinesDirty(0, getRows());
                    break;
                default:
                    break;

            }
        } catch (Exception e) {

            ExceptionLogger.getInstance().getHandler().handleThrowable(e);
            Timber.e("args: Cursor: (%d:%d) Scroll regions: %d %d", cursorX, cursorY, scrollTop, scrollBottom);

        }

    }


    public int getCursorPixelRow() {

        // Returns the character cell height from the font metrics.
        return fontMetrics.getCharHeight();

    }

    /**
     * Clears part of the cursor row as a half-open column range. Mode 0 gives [cursorX, columns),
     * mode 1 gives [0, cursorX+1) so the cursor cell is included, and mode 2 the whole row. Any
     * other value gives an empty range but still marks the row dirty.
     */
    public void eraseInLine(int params) {

        final int cursorX = getCursorX();
        final int cursorY = getCursorY();
        int left, right;

        switch (params) {

            case 0: // clear from cursor to line end
                left = cursorX;
                right = getColumns();
                break;

            case 1: // clear from cursor to line beginning
                left = 0;
                right = cursorX + 1;
                break;

            case 2: // clear line
                left = 0;
                right = getColumns();
                break;

            default:
                left = right = 0;

        }

        activeBuffer.clearArea(left, cursorY, right - left, 1);
        markLineDirty(cursorY);

    }

    public void setCursorEnabledRenderer(boolean enabled) {

        renderer.setCursorEnabled(enabled);

    }

    public int getCursorOffset() {

        return activeBuffer.getScrollOffset();

    }

    /**
     * Returns the buffer index of the first visible row.
     */
    public int getScrollbackRows() {

        return activeBuffer.getWindowStart();

    }

    public void setScrollbackLimit(int limit) {

        activeBuffer.setScrollbackLimit(limit);

    }

    public void setPendingTextSet(boolean pendingTextSet) {

        this.pendingTextSet = pendingTextSet;

    }

    public void setCursorRowOneBased(int row) {

        // Converts a one-based row to a zero-based one; setCursorY clamps it, so 0 lands on row 0.
        setCursorY(row - 1);

    }

    public long[][] getScreenLines() {

        return activeBuffer.getScreenLines();

    }

    public void scrollToBottom() {

        // Moves the viewport to the window start, after which isAtBottom is true.
        final int bufferOffset = activeBuffer.getScrollOffset();

        if (bufferOffset != activeBuffer.getWindowStart())
            activeBuffer.setScrollOffset(activeBuffer.getWindowStart());

    }

    public void moveCursorRelativeY(int params) {

        // Relative move clamped to the screen by setCursorY, not to the region.
        setCursorY(getCursorY() + params);

    }

    public int getCursorX() {

        return activeBuffer.getCursorColumn();

    }

    public void moveCursorToColumn(int column) {

        // With origin mode on, the move uses lock mode 2, which also keeps the row inside the
        // region.
        moveCursorWithinRegion(column, getCursorY(), activeBuffer.isOriginMode() ? 2 : 0);
        markLineDirty(getCursorY());

    }

    /**
     * Clamps x to the screen columns. When locked is non-zero, y is first clamped to the region,
     * then to the screen. With locked 1, the top limit is skipped while the cursor is above the
     * region, and the bottom limit while it is below. For region 5–10 with the cursor on row 2, y
     * 0 stays 0 under lock 1 but becomes 5 under lock 2, while y 15 becomes 10 under both. Both
     * the old and new rows are marked dirty.
     */
    public void moveCursorWithinRegion(int x, int y, int locked) {

        final int curY = getCursorY();
        final int topRegion = getScrollTop();
        final int bottomRegion = getScrollBottom();
        int final_y;

        if (x < 0)
            x = 0;
        if (x >= getColumns())
            x = getColumns() - 1;

        if (locked != 0) {

            // Keep y inside the scroll region
            if (((curY < topRegion) && (locked != 2)) || (y >= topRegion))
                final_y = y;
            else
                final_y = topRegion;

            if (((curY <= bottomRegion) || (locked == 2)) && (final_y > bottomRegion))
                final_y = bottomRegion;

        } else final_y = y;

        // The screen clamp runs last, so y always ends within 0..rows-1 whatever the region holds.
        if (final_y < 0)
            final_y = 0;
        if (final_y >= getRows())
            final_y = getRows() - 1;

        setCursorX(x);
        setCursorY(final_y);
        markLineDirty(curY);
        markLineDirty(final_y);

    }

    public void tabForward(int params) {

        // Steps params tab stops through the buffer, then marks the cursor row.
        for (int i = 0; i < params; i++)
            activeBuffer.tabForward();

        markLineDirty(getCursorY());

    }


    public void tabBackward(int params) {

        for (int i = 0; i < params; i++)
            activeBuffer.tabBackward();

        markLineDirty(getCursorY());

    }

    public int getRows() {

        // Sizes always come from the active buffer, so they follow a screen switch.
        return activeBuffer.getRows();

    }

    public int getColumns() {

        return activeBuffer.getColumns();

    }

    public void fillWithTestPattern() {

        // j walks absolute buffer rows while i counts screen rows for the dirty flags.
        final int sy = activeBuffer.getWindowStart();
        int i = 0;

        for (int j = sy; j < (getRows() + sy); j++) {

            activeBuffer.setRow(j, activeBuffer.newPatternRow(getColumns()));

            markLineDirty(i);

            i++;

        }

    }

    public void markCursorLineDirty () {

        final int cursorX = getCursorX();
        // Sets a tab stop at the cursor column.
        activeBuffer.getTabStops()[cursorX] = true;

    }

    public void restoreCursor() {

        // Restores the saved position of the current screen; setCursorX and setCursorY clamp it to
        // the present size.
        if (!isAlternateScreen()) {

            setCursorX(savedCursorX);
            setCursorY(savedCursorY);

        } else {

            setCursorX(altSavedCursorX);
            setCursorY(altSavedCursorY);

        }

    }

    public boolean isCursorEnabled() {

        return cursorEnabled;

    }

    public void saveCursor() {

        // Saves into the main or the alternate slot, so each screen keeps its own saved position.
        if (!isAlternateScreen()) {

            savedCursorX = getCursorX();
            savedCursorY = getCursorY();

        } else {

            altSavedCursorX = getCursorX();
            altSavedCursorY = getCursorY();

        }

    }

    /**
     * Moves down one row. Inside the region, or below it but above the last row, the cursor simply
     * moves. On the last row with no region set, a line is appended to the buffer and the cursor
     * is set again on the same screen row. That row is then cleared and every row marked dirty. At
     * scrollBottom of a set region, the region scrolls up instead.
     */
    protected void lineFeed() {

        final int cursorY = getCursorY();
        final int scrollBottom = getScrollBottom();
        final int scrollTop = getScrollTop();

        if ((cursorY < scrollBottom) || ((cursorY < getRows() - 1) && (cursorY > getScrollBottom())))
            setCursorY(cursorY + 1);
        else if (!isScrollRegionSet()) {

            if (cursorY < getRows() - 1)
                return;

            activeBuffer.appendLine();

            // setCursorY recomputes the absolute row from the current window start, so the cursor
            // stays on the same screen row whatever appendLine did to the window.
            setCursorY(cursorY);
            activeBuffer.clearRow(cursorY + activeBuffer.getWindowStart());
            markAllDirty();

        } else scrollRegionUp(isScrollRegionSet(), scrollTop, scrollBottom);

    }

    /**
     * Goes to column 0, then one row down. On scrollBottom the region scrolls up instead; on the
     * last row outside the region the cursor stays put.
     */
    public void index() {

        setCursorX(0);
        final int cursorY = getCursorY();

        if (cursorY == getScrollBottom())
            scrollRegionUp(isScrollRegionSet(), getScrollTop(), getScrollBottom());
        else if (cursorY < getRows() - 1) {

            markLineDirty(cursorY);
            setCursorY(cursorY + 1);
            markLineDirty(cursorY + 1);

        }

    }

    /**
     * Writes one character at the cursor; nothing happens while input is blocked, as during
     * resize. Control characters go to handleControlChar instead of being written. When the cursor
     * sits one past the last column with auto-wrap on, a carriage return and line feed come first.
     * The character then lands at the start of the next line, which scrolls if needed.
     */
    public void putChar(char character) {

        if (!isInputBlocked()) {

            if (!handleControlChar(character)) {

                // Wrap to the next line when the cursor is past the last column
                if ((activeBuffer.cursorX == activeBuffer.columnCount) &&
                        activeBuffer.isAutoWrap()) {

                    // The row is marked before the wrap because lineFeed may move the cursor off
                    // it.
                    markLineDirty(activeBuffer.cursorY - activeBuffer.windowTop);
                    activeBuffer.carriageReturn();
                    lineFeed();

                }

                activeBuffer.putChar(character);

            }

            markLineDirty(activeBuffer.cursorY - activeBuffer.windowTop);

        }

    }

    public void sendResponse(byte[] buffer) {

        if (terminalCallback != null)
            terminalCallback.sendResponse(buffer);

    }

    /**
     * Answers status requests: 5 sends StatusResponses.OK and 6 reports the cursor, one-based.
     * Example: column 4, row 2 without origin mode gives ESC[3;5R. With origin mode and scrollTop
     * 2, the row becomes 2-2+1 = 1, giving ESC[1;5R. The private form adds a question mark after
     * the bracket.
     */
    public void reportDeviceStatus(int reportType, boolean privateStatus) {

        switch (reportType) {

            case 5:
                sendResponse(StatusResponses.OK);
                break;

            case 6:

                int x = getCursorX() + 1;
                int y = getCursorY();

                if (activeBuffer.isOriginMode())
                    y -= getScrollTop();

                y += 1;

                // Locale.US keeps the digits ASCII regardless of the default locale.
                final String response = privateStatus ? String.format(Locale.US, "%c[?%d;%dR", (char) 27, y, x) : String.format(Locale.US, "%c[%d;%dR", (char) 27, y, x);
                sendResponse(response.getBytes());

                break;

            default:
                break;

        }

    }

    public void setTitles(String title) {

        // The same string becomes both the window title and the icon name.
        this.windowTitle = title;
        this.iconName = title;

    }

    public void setWindowTitle(String title) {

        this.windowTitle = title;

    }

    public void setIconName(String name) {

        this.iconName = name;

    }

    public void setPaletteEntry(int entryNumber) {

        // Resets one palette entry to its value in the registered scheme with the same id, then
        // notifies listeners.
        final ColorScheme state = renderer.getColorScheme();
        state.setColor(entryNumber, ColorSchemes.getScheme(state.getId()).getColor(entryNumber));
        notifyCursorChanged();

    }

    public void render(Canvas canvas) {

        // The canvas is shifted down one character height for the draw and shifted back
        // afterwards, restoring the translation it had.
        canvas.translate(0.0F, fontMetrics.getCharHeight());
        renderer.draw(canvas, fontMetrics);
        canvas.translate(0.0F, -fontMetrics.getCharHeight());

    }

    /**
     * Sets the current screen's region and homes the cursor. bot is clamped to the last row first,
     * so with 24 rows setMargins(5, 30) gives region 5–23. A one-row or inverted request such as
     * setMargins(5, 5) resets the region to the full screen instead.
     */
    public void setMargins(int top, int bot) {

        Timber.d("setMargins(int top = %d, int bot = %d)", top, bot);

        if (bot >= getRows())
            bot = getRows() - 1;

        if (bot - top > 0) {

            setScrollTop(top);
            setScrollBottom(bot);

            setCursorX(0);
            // In origin mode the cursor goes to the value of the scrollTop field.
            setCursorY(activeBuffer.isOriginMode() ? scrollTop : 0);

        } else {

            // This branch writes the scrollTop and scrollBottom fields directly.
            scrollTop = 0;
            scrollBottom = getRows() - 1;

            setCursorX(0);
            setCursorY(0);

        }

    }

    /**
     * Applies SGR parameters to the current text attributes.
     */
    public void applyGraphicRendition(final int[] pParams, final int pColonIx) {

        final TextAttributes attr = activeBuffer.getAttributes();
        // An empty list resets every attribute, as a bare SGR sequence does.
        if (pParams.length == 0) {

            attr.reset();
            return;

        }

        // Parameters after index pColonIx are not processed; when pColonIx is past the end, the
        // whole list is used.
        final int lastIndex = Math.min(pColonIx, pParams.length - 1);

        for (int i = 0; i <= lastIndex; i++) {

            final int code = pParams[i];

            switch (code) {

                case 0: // reset
                // -1 resets attributes, the same as 0.
                case -1: // invalid
                    attr.reset();
                    break;

                case 1: // bright
                    attr.setBold(true);
                    break;

                case 21: // bright off
                case 22: // bright off
                    attr.setBold(false);
                    break;

                case 25: // blink off
                    attr.setFastBlink(false);
                    attr.setBlink(false);
                    break;

                case 5: // blink text
                    attr.setBlink(true);
                    break;

                case 6: // fast blink text
                    attr.setFastBlink(true);
                    break;

                case 7: // inverse
                    attr.setInverse(true);
                    break;

                case 27: // inverse off
                    attr.setInverse(false);
                    break;

                case 10: // exit alt charset
                    attr.setAltCharset(false);
                    break;

                case 11: // enter alt charset
                    attr.setAltCharset(true);
                    break;

                case 24: // underline off
                    attr.setUnderline(false);
                    break;

                case 4: // underlined text
                    attr.setUnderline(true);
                    break;

                default:

                    // Plain colour codes select palette entries, and 39 or 49 pass -1. 38 or 48
                    // followed by 5 and an index from 0 to 255 sets an indexed colour; for example
                    // 38;5;196 sets foreground 196. An index outside that range, or a sequence cut
                    // short, changes nothing. Codes that are neither colours nor listed above are
                    // skipped.
                    final boolean isForeground = isForegroundColorCode(code);
                    final boolean isBackground = isBackgroundColorCode(code);

                    if (isForeground || isBackground) {

                        if (isExtendedColorCode(code)) {

                            if (i + 1 > lastIndex)
                                break;

                            i++;
                            final int subCode = pParams[i];

                            if (subCode == 5) {

                                if (i + 1 > lastIndex)
                                    break;

                                i++;
                                final int colorValue = pParams[i];

                                if (colorValue < 0 || colorValue > 255)
                                    break;

                                if (isForeground)
                                    attr.setForeground(colorValue);
                                else
                                    attr.setBackground(colorValue);

                            } else if (subCode == 2) {

                                // With subcode 2, the next three parameters are skipped without
                                // setting a colour. In 38;2;10;20;30, i moves from 1 to 4, so the
                                // loop ends after the list.
                                i = Math.min(i + 3, lastIndex);

                            }

                        } else {

                            if (isForeground)
                                attr.setForeground(getForegroundIndex(code));
                            else
                                attr.setBackground(getBackgroundIndex(code));

                        }

                    }
                    break;

            }

        }

    }

    public void setOnlineMode(boolean online) {

        Timber.d("SetOnlineMode = %s", online);
        // online decides whether notifyCursorChanged reaches the listener.
        this.online = online;

    }

    /**
     * ANSI modes: 4 toggles the buffer's insert mode and 20 sets the line-feed flag; 2 is only
     * logged.
     */
    public void setAnsiMode(int mode, boolean value) {
        switch (mode) {
            case 2:
                Timber.d("Switch to V52 mode %s", value);
                break;

            case 4:
                setInsertMode(value);
                break;

            case 20:
                Timber.d("setMode Set line feed to: %s", value);
                lineFeedMode = value;
                break;

            default:
                break;
        }
    }

    public void setMode(int mode, boolean value) {
        switch (mode) {
            case 1:

                controlCursorViaCsi = value;
                Timber.d("setMode Control cursor via CSI = %s", controlCursorViaCsi);

                break;

            case 2:
                Timber.d("Switch to V52 mode %s", value);
                break;

            case 47:
                Timber.d("setMode Alternate screen using = %s", value);
                setAlternateScreen(value);
                break;

            case 3:
                // Column mode resets the main region fields to the full screen, homes the cursor
                // and clears the visible rows. It then asks the host through notifyResize for 132
                // columns when set or 80 when reset; the buffer's size is not changed here.
                scrollTop = 0;
                scrollBottom = getRows() - 1;
                moveCursorWithinRegion(0, 0, 0);
                clearVisibleLines();
                if (value)
                    Timber.d("setMode Set size to 132");
                else Timber.d("setMode Set size to 80");

                markLinesDirty(0, getRows());
                notifyResize(value);
                break;

            case 5:
                Timber.d("setMode Reverse video = %s", value);
                reverseVideo = value;
                markLinesDirty(0, getRows());
                break;

            case 6:
                Timber.d("setMode Indepent lines on screen = %s", value);
                // Origin mode sends the cursor to the region top when set or to row 0 when reset,
                // and to column 0 in both cases.
                activeBuffer.setOriginMode(value);
                if (value)
                    setCursorY(getScrollTop());
                else
                    setCursorY(0);

                setCursorX(0);
                break;

            case 7:
                Timber.d("setMode SetAutoWrapLineMode = %s", value);
                activeBuffer.setAutoWrap(value);
                break;

            case 8:
                Timber.d("setMode Set auto-repeate mode = %s", value);
                break;

            case 25:
                setCursorEnabled(value);
                break;

            case 20:
                Timber.d("setMode Set line feed to: %s", value);
                lineFeedMode = value;
                break;

            case 1047:
                Timber.d("setMode Alternate screen using with clearing= %s", value);
                // Only clear when transition is happening
                if (!value && alternateScreen) {

                    // The region is cleared while the alternate buffer is still active, so its
                    // content is gone when leaving; entering through this mode does not clear.
                    activeBuffer.clearArea(0, getScrollTop(), getColumns(), (getScrollBottom() - getScrollTop()) + 1);
                    markLinesDirty(0, getRows());

                }

                setAlternateScreen(value);
                break;

            case 1049:
                // The save runs before the switch and the restore after switching back, so both
                // use the main screen's slot and the position from before entry returns on exit.
                // The alternate region is cleared right after entering.
                Timber.d("setMode Alternate screen using with saving cursor = %s", value);
                if (value)
                    saveCursor();

                setAlternateScreen(value);
                if (value) {

                    activeBuffer.clearArea(0, getScrollTop(), getColumns(), (getScrollBottom() - getScrollTop()) + 1);

                }

                if (!value)
                    restoreCursor();

                break;

            default:
                break;
        }
    }

    public void setInsertMode(boolean insertMode) {

        activeBuffer.setInsertMode(insertMode);

    }

    protected void ringBell() {

        if (screenListener != null) {

            screenListener.onBell();

        }

    }

    /**
     * Returns true for C0 codes 0–31, U+FFFD and 0xAFAF. Unlisted codes in that set, U+FFFD
     * included, are swallowed without output; every other character returns false and putChar
     * writes it. LF, VT and FF all call lineFeed, CR goes through the buffer's carriageReturn, and
     * SO and SI toggle the alternate character set. 0xAFAF calls backspace(false) without marking
     * a row.
     */
    public boolean handleControlChar(int c) {

        boolean handled = true;

        if (((c >= 0) && (c <= 31)) || (c == 0xFFFD) || (c == 0xAFAF)) {

            switch (c) {

                case 0x7:
                    ringBell();
                    break;

                case 0x8:
                    activeBuffer.backspace(true);
                    markLineDirty(getCursorY());
                    break;

                case 0xAFAF:
                    activeBuffer.backspace(false);
                    break;

                case 0x9:
                    activeBuffer.tabForward();
                    markLineDirty(getCursorY());
                    break;

                case 0xA:
                case 0xB:
                case 0xC:
                    lineFeed();
                    break;

                case 0xD:
                    activeBuffer.carriageReturn();
                    break;

                case 0xE:
                    activeBuffer.getAttributes().setAltCharset(true);
                    break;

                case 0xF:
                    activeBuffer.getAttributes().setAltCharset(false);
                    break;

                default:
                    break;

            }

        } else {

            handled = false;

        }

        return handled;

    }

    public void setCursorEnabled(boolean cursorEnabled) {

        this.cursorEnabled = cursorEnabled;

    }

    public TerminalBuffer getBuffer() {

        return activeBuffer;

    }

    public void notifyCursorChanged() {

        // Listeners get nothing while offline, while input is blocked, or when none is set.
        if (online && !isInputBlocked() && (screenListener != null)) {

            screenListener.onCursorMoved(getCursorX(), getCursorY());
            screenListener.onScreenChanged();

        }

    }

    public long[] getCurrentLine() {

        return activeBuffer.getCurrentLine();

    }

    /**
     * Resizes the active buffer with input blocked, so putChar drops characters meanwhile. Columns
     * are reflowed before rows change. Any exception from either step is printed and swallowed, so
     * the cursor clamp and the unblocking below still run. dirtyRows is reallocated for the new
     * height; the main screen then starts fully dirty and the alternate screen clean. The current
     * screen's saved cursor is pulled in when it exceeds the new size.
     */
    public void resize(int rows, int columns) {

        setInputBlocked(true);

        final int oldRows = getRows();
        final int oldColumns = getColumns();
        final int sy = activeBuffer.getWindowStart();

        try {

            reflowColumns(columns, rows, oldRows, oldColumns, sy);
            resizeRows(rows, columns, oldRows, oldColumns, sy);

        } catch (Exception e) { ThrowableExtension.printStackTrace(e); }

        int curX = getCursorX();
        int curY = getCursorY();

        if (curY >= rows)
            curY = rows - 1;

        if (curX >= columns)
            curX = columns - 1;

        setCursorX(curX);
        setCursorY(curY);

        allocateDirtyRows();
        if (isAlternateScreen())
            clearDirtyRows();
        else markAllDirty();

        setInputBlocked(false);

        if (getSavedX() > columns)
            setSavedX(columns - 1);

        if (getSavedY() > rows)
            setSavedY(rows - 1);

    }

    public void setRenderRange(int startRow, int scrollY) {

        // Stores scrollY as the colour at index startRow of the live scheme, hands the scheme back
        // to the renderer and notifies listeners.
        final ColorScheme state = renderer.getColorScheme();
        state.setColor(startRow, scrollY);

        renderer.setColorScheme(state);
        notifyCursorChanged();

    }

    public synchronized void scrollViewportDown(int scrollLines) {

        // Adds scrollLines to the viewport start but never passes the window start, which is the
        // bottom.
        scrollLines = Math.min(activeBuffer.getScrollOffset() + scrollLines, activeBuffer.getWindowStart());
        activeBuffer.setScrollOffset(scrollLines);

    }

    public synchronized void scrollViewportUp(int scrollLines) {

        // Adds scrollLines and floors at 0, so a negative count moves toward the oldest
        // scrollback: from offset 10, -3 gives 7 and -20 gives 0.
        scrollLines = Math.max(activeBuffer.getScrollOffset() + scrollLines, 0);

        activeBuffer.setScrollOffset(scrollLines);

    }

    public void setReverseWrap(boolean pReverseWrap) {

        activeBuffer.setReverseWrap(pReverseWrap);

    }

    public void setTerminalCallback(TerminalCallback client) {

        this.terminalCallback = client;

    }

    public long[][] getLineBuffer() {

        return activeBuffer.getLines();

    }

    public void restoreState(ColorScheme state) {

        // If copying the scheme fails, the error goes to the exception handler and the current
        // scheme stays.
        try {

            renderer.setColorScheme(state.copy());

        } catch (CloneNotSupportedException cnse) {

            ExceptionLogger.getInstance().getHandler().handleThrowable(cnse);

        }

    }

    public void setMarker(CompletionGroup marker) {

        // Records the cursor as a linear cell index, row times columns plus column: cursor (5, 2)
        // with 80 columns gives 165, which getCursorPosition turns back into a position.
        this.marker = marker;
        if (marker != null)
            marker.setPosition(getCursorY() * getBuffer().getColumns() + getCursorX());

    }

    public int getCursorY() {

        // Screen-relative row: the buffer's absolute cursor row minus the window start, so window
        // start 100 and cursor row 105 give 5.
        return activeBuffer.getCursorRow() - activeBuffer.getWindowStart();

    }

    public void setFontMetrics(TerminalMetrics metrics) {

        renderer.setTextStyle(metrics);
        fontMetrics = metrics;

    }

    public void setCursorY(int row) {

        // Clamps to 0..rows-1 and stores the absolute row, window start plus row.
        final int sy = activeBuffer.getWindowStart();
        final int rows = getRows();

        if (row < 0)
            row = 0;
        if (row >= rows)
            row = rows - 1;

        activeBuffer.setCursorRow(sy + row);

    }

    public void setCursorX(int column) {

        // Clamps to 0..columns-1 before storing.
        if (column < 0)
            column = 0;

        if (column >= getColumns())
            column = getColumns() - 1;

        activeBuffer.setCursorColumn(column);

    }

    public int getCursorPixelY() {

        // Converts the cursor row to a pixel y from the cell height, with zero offset.
        return GridMath.rowToY(getCursorY(), fontMetrics.getCharHeight(), 0.0F);

    }

    public void setScreenListener(ScreenListener screenListener) {

        this.screenListener = screenListener;

    }

    private boolean pendingTextSet = false;

    /**
     * Re-renders only while a bitmap is cached, so before renderBitmap has run, or after
     * clearRenderCache, it returns null. With newMetrics, fresh metrics from the current font size
     * and typeface, with the size rounded, are given to the renderer first; otherwise render
     * receives null metrics.
     */
    public synchronized Bitmap getRenderedBitmap(boolean newMetrics) {

        TerminalMetrics metrics = null;

        if (cachedBitmap != null) {

            if (newMetrics) {

                metrics = new TerminalMetrics(fontMetrics.getFontSize(), fontMetrics.getTypeface());
                metrics.setFontSize(Math.round(metrics.getFontSize() / 1.0f));
                renderer.setTextStyle(metrics);

            }

            cachedBitmap = renderer.render(metrics, newMetrics);

        }

        return cachedBitmap;

    }

    /** Draw the screen as a rendered bitmap of the given size. */
    public Bitmap renderBitmap(int widthPixels, int heightPixels) throws OutOfMemoryError {

        // These metrics are only used when a new bitmap has to be created.
        TerminalMetrics metrics = new TerminalMetrics(fontMetrics.getFontSize(), fontMetrics.getTypeface());

        metrics.setFontSize(Math.round(metrics.getFontSize() / 1.0f));

        widthPixels = Math.round(widthPixels / 1.0f);
        heightPixels = Math.round(heightPixels / 1.0f);

        // A cached bitmap of the same size is reused. Otherwise the old one is recycled, unless it
        // already was, and a new one created; an OutOfMemoryError from that reaches the caller.
        if ((cachedBitmap == null) || (cachedBitmap.getWidth() != widthPixels) || (cachedBitmap.getHeight() != heightPixels)) {

            if ((cachedBitmap != null) && !cachedBitmap.isRecycled())
                cachedBitmap.recycle();

            cachedBitmap = renderer.createBitmap(widthPixels, heightPixels, metrics);

        }

        return cachedBitmap;

    }

    public synchronized ScreenBuffer getSnapshot() {

        // Builds the snapshot from the current size and the buffer's line array, under the same
        // lock as the viewport scrolling methods.
        return new ScreenBuffer(getRows(), getColumns(), activeBuffer.getLines());

    }

}
