/*
 * Lets the user select terminal text by touch and tracks the selection on top of a terminal
 * emulator. When no selection is active, a touch either opens copy mode, which has start and end
 * handles, or opens paste mode, which has a single cursor handle. While a selection is active,
 * touches grab and drag handles, and a timer auto-scrolls when a handle sits near the top or
 * bottom edge. All of this shares the SelectionPoints state. setMetrics and setEmulator must run
 * before the first touch, and the callback must be set before handles are grabbed or scrolled.
 */
package com.valmenex.terminal.selection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;

import com.valmenex.terminal.colors.ColorScheme;
import com.valmenex.terminal.style.TerminalMetrics;
import com.valmenex.terminal.buffer.CellCodec;
import com.valmenex.terminal.emulator.TerminalEmulator;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.util.GridMath;
import com.valmenex.terminal.view.TerminalSelectionListener;
import com.valmenex.terminal.view.TerminalView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.server.auditor.ssh.client.R;

/**
 * Handles touches for the terminal view. The emulator buffer is read through the session, and
 * selection changes are reported to the listener and callback.
 */
public class TextSelectionController implements View.OnTouchListener {

    /**
     * Values of dragMode that record which handle the current gesture holds. initialize sets
     * dragMode to 0, which means no handle is held.
     */
    private static final int DRAG_START = 1;
    private static final int DRAG_END = 2;
    private TerminalMetrics metrics;
    private HandleRenderer renderer;
    private TerminalSession emulator;
    private TerminalSelectionListener listener;
    private SelectionPoints selection;
    private float scaledDensity;
    /**
     * Reference to the emulator's line buffer, cached in setEmulator. onTouch indexes this array
     * by buffer row.
     */
    private long[][] lines;
    private int dragMode;
    /**
     * Distance from the finger to the grabbed handle's anchor at ACTION_DOWN. Subtracting it on
     * each move keeps the handle from jumping under the finger.
     */
    private float touchOffsetX;
    private float touchOffsetY;
    private boolean actionMode;
    private Bitmap leftHandle;
    private Bitmap rightHandle;
    private Bitmap middleHandle;
    /**
     * Set by the renderer when a handle is drawn mirrored. The flags move the horizontal hit area
     * used in ACTION_DOWN to the other side of the anchor.
     */
    private boolean rightFlipped;
    private boolean leftFlipped;
    private SelectionCallback callback;
    /**
     * Direction the scroll timer moves on each tick, read by onTick.
     */
    private boolean scrollUp;
    /**
     * Last view passed to onTouch. updateHandles reads its height, so it needs a touch to have
     * happened first.
     */
    private View view;
    private SelectionMode mode;

    // Keeps scrolling the selection while a handle is held at the top or bottom edge.
    private CountDownTimer scrollTimer;
    /**
     * Guards against restarting the timer on every ACTION_MOVE while a handle stays in an edge
     * zone.
     */
    private boolean scrolling = false;

    public TextSelectionController(Context context, ColorScheme scheme, TerminalSelectionListener l) {
        initialize(context, scheme, l);
    }

    /**
     * Finds the pixel x of the last non-space cell in a row, through GridMath. For a blank row it
     * gives the x of column 0.
     */
    private int lineEndColumn(long[] line) {
        return GridMath.columnToX(lastNonSpaceColumn(line), metrics.getCharWidth());
    }

    /**
     * Scans from the bottom row upward and returns the first row whose last non-space column is
     * not 0. A row whose only text is in column 0 counts as empty, because lastNonSpaceColumn
     * returns 0 for it. Returns 0 when no row qualifies.
     */
    private int lastNonEmptyRow(long[][] lines) {
        for (int row = lines.length - 1; row >= 0; --row) {
            if (lastNonSpaceColumn(lines[row]) != 0) {
                return row;
            }
        }
        return 0;
    }

    /**
     * Resets the mode flags, loads the three handle bitmaps, and builds both the scroll timer and
     * the renderer that draws the handles.
     */
    private void initialize(Context ctx, ColorScheme scheme, TerminalSelectionListener l) {
        listener = l;
        dragMode = 0;
        actionMode = false;
        rightFlipped = false;
        leftFlipped = false;
        selection = new SelectionPoints();
        scaledDensity = ctx.getResources().getDisplayMetrics().scaledDensity;
        leftHandle = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.text_select_handle_left_mtrl_alpha);
        rightHandle = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.text_select_handle_right_mtrl_alpha);
        middleHandle = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.text_select_handle_middle_mtrl_alpha);

        // CountDownTimer calls onTick every 50 ms for up to 100000 ms, which is about 2000 ticks.
        // Each tick scrolls one row. The timer cancels itself as soon as scrolling is no longer
        // possible, and onFinish clears the flag if the full time runs out.
        scrollTimer = new CountDownTimer(100000, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (!scrollSelection(scrollUp)) {
                    cancel();
                }
            }

            @Override
            public void onFinish() {
                scrolling = false;
            }
        };

        renderer = new HandleRenderer(leftHandle, rightHandle, middleHandle, scheme);
        renderer.setHandleListener(new HandleDragListener() {
            @Override
            public void onLeftHandleFlipped(boolean direction) {
                leftFlipped = direction;
            }

            // A flipped right handle hides the menu and an unflipped one shows it. This
            // dereferences callback, so setCallback must have been called before drawing.
            @Override
            public void onRightHandleFlipped(boolean direction) {
                rightFlipped = direction;
                callback.setMenuVisible(!direction);
            }
        });
    }

    // Appends the selected text to the builder and returns the number of selected lines.
    private int appendSelectedText(StringBuilder clipboard) {
        // The buffer start and end points are used directly as row (y) and column (x) indices.
        // Rows run from min to max-1, so when both points share a row nothing is copied and 0 is
        // returned.
        int lines = 0;

        if (emulator != null) {
            long[][] buffer = emulator.getEmulator().getScreenLines();
            int r1 = selection.getBufferStart().y, r2 = selection.getBufferEnd().y;
            int c1 = selection.getBufferStart().x, c2 = selection.getBufferEnd().x;
            int min, max, startC, endC;
            if (r1 > r2) {
                min = r2;
                max = r1;
            } else {
                min = r1;
                max = r2;
            }
            // Columns follow their rows. The upper point's x becomes the first row's start column
            // and the lower point's x the last row's end column.
            if (r1 > r2) {
                startC = c2;
                endC = c1;
            } else {
                startC = c1;
                endC = c2;
            }
            // Example: start (x=7, y=5) and end (x=2, y=3) give min 3, max 5, startC 2, endC 7.
            // Row 3 is copied from column 2 to the end of the line, then a newline, then row 4
            // from columns 0 to 6.
            for (int row = min; row < max; row++) {
                long[] line = buffer[row];
                // A one-row range copies only columns startC to endC-1, skipping columns past the
                // line's length.
                if (row == min && row == max - 1) {
                    for (int column = startC; column < endC; ++column) {
                        if (column < line.length) {
                            clipboard.append(CellCodec.getChar(line[column]));
                        }
                    }
                } else if (row == min) {
                    for (int column = startC; column < line.length; ++column) {
                        clipboard.append(CellCodec.getChar(line[column]));
                    }
                } else if (row == max - 1) {
                    for (int column = 0; column < endC && column < line.length; ++column) {
                        clipboard.append(CellCodec.getChar(line[column]));
                    }
                } else {
                    // Middle rows are copied whole, trailing spaces included.
                    for (int column = 0; column < line.length; ++column) {
                        clipboard.append(CellCodec.getChar(line[column]));
                    }
                }
                // A newline separates rows but is not added after the last copied row.
                clipboard = row != max - 1 ? clipboard.append("\n") : clipboard;
            }

            lines = max - min;
        }
        return lines;
    }

    /**
     * Returns the index of the last non-space cell, or 0 for a blank or empty row. A blank row
     * therefore looks the same as a row whose only text is in column 0.
     */
    private int lastNonSpaceColumn(long[] row) {
        for (int index = row.length - 1; index >= 0; --index) {
            long c = row[index];
            char ch = CellCodec.getChar(c);
            if (ch != ' ') {
                return index;
            }
        }
        return 0;
    }

    /**
     * One auto-scroll step, run by the timer. While the start handle is dragged, the end point
     * moves one row height, and otherwise the start point moves. The callback then gets -1 rows
     * when scrolling up or +1 when scrolling down. Returning false tells the timer to cancel.
     */
    private boolean scrollSelection(boolean direction) {

        boolean ret = true;

        if (canScroll(direction)) {
            if (dragMode == DRAG_START) {
                if (direction) {
                    selection.setEndY(selection.getEndPoint().y + metrics.getCharHeight());
                } else {
                    selection.setEndY(selection.getEndPoint().y - metrics.getCharHeight());
                }
            } else {
                if (direction) {
                    selection.setStartY(selection.getStartPoint().y + metrics.getCharHeight());
                } else {
                    selection.setStartY(selection.getStartPoint().y - metrics.getCharHeight());
                }
            }
            int payload = direction ? -1 : 1;
            callback.onSelectionScroll(payload, direction);
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Up is allowed only while the view is offset into scrollback. Down is allowed while the
     * offset is below scrollbackRows.
     */
    private boolean canScroll(boolean direction) {
        // Dereferences emulator, so setEmulator must have been called.
        int cursorOffset = emulator.getEmulator().getCursorOffset();
        if (direction) {
            return cursorOffset > 0;
        } else {
            return cursorOffset < emulator.getEmulator().getScrollbackRows();
        }
    }

    /**
     * Appends the selected text and leaves action mode without telling the callback. Returns the
     * number of rows copied.
     */
    public int copySelection(StringBuilder clipboard) {
        int lines = appendSelectedText(clipboard);
        setActionMode(false);
        return lines;
    }

    /**
     * Selects everything from the top of scrollback to one column past the last non-space
     * character of the last non-empty row. The callback is first told to scroll by scrollbackRows
     * minus cursorOffset rows.
     */
    public void updateHandles() {
        callback.onSelectionScroll(emulator.getEmulator().getScrollbackRows() -
                        emulator.getEmulator().getCursorOffset(),
                false
        );
        int row = lastNonEmptyRow(emulator.getEmulator().getLineBuffer());
        // The +1 puts the end x just after the last character, so that character is included.
        int sc = GridMath.columnToX(lastNonSpaceColumn(emulator.getEmulator().getLineBuffer()[row]) + 1, metrics.getCharWidth());
        // The end y is two rows below the last text row, snapped to the view's grid. This needs
        // view to have been set by an earlier onTouch.
        int ec = GridMath.snapY(GridMath.rowToY(row + 2, (float) metrics.getCharHeight(), (float) metrics.getLineSpacing()),
                view.getHeight(),
                emulator.getEmulator().getRows(),
                metrics.getCharHeight(),
                metrics.getLineSpacing()
        );
        // A negative row of -cursorOffset places the start above the visible area, at the start of
        // scrollback.
        int sr = GridMath.rowToY(-emulator.getEmulator().getCursorOffset(), (float) metrics.getCharHeight(), (float) metrics.getLineSpacing());
        selection.setStart(0, sr);
        selection.setEnd(sc, ec);
        int er = GridMath.rowToY(row + 2, (float) metrics.getCharHeight(), (float) metrics.getLineSpacing());
        // In buffer coordinates, the selection starts at column 0, row 0.
        selection.setBufferStart(0, 0, 0);
        selection.setBufferEnd(sc, er, emulator.getEmulator().getCursorOffset());

        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    /**
     * Shifts both selection points when the view scrolls by n rows. Nothing happens when canScroll
     * rejects the direction, and an active paste mode is closed first.
     */
    public void scrollBy(int n, boolean up) {
        if (canScroll(up)) {
            if (mode == SelectionMode.paste) {
                setActionMode(false);
                if (callback != null) {
                    callback.onSelectionCleared();
                }
            }
            int offset;
            // n is capped at the rows still available in that direction. Example: with
            // cursorOffset 3, n 5, char height 20 and up, the shift is 3 × 20 = 60 px.
            if (up) {
                if (n > emulator.getEmulator().getCursorOffset()) {
                    offset = metrics.getCharHeight() * emulator.getEmulator().getCursorOffset();
                } else {
                    offset = metrics.getCharHeight() * n;
                }
            } else {
                if (n > emulator.getEmulator().getScrollbackRows() - emulator.getEmulator().getCursorOffset()) {
                    offset = metrics.getCharHeight() * (emulator.getEmulator().getScrollbackRows() - emulator.getEmulator().getCursorOffset());
                } else {
                    offset = metrics.getCharHeight() * n;
                }
            }
            // Scrolling up moves content down on screen, so the points gain the offset. Scrolling
            // down takes it away.
            if (up) {
                selection.setStartY(selection.getStartPoint().y + offset);
                selection.setEndY(offset + selection.getEndPoint().y);
            } else {
                selection.setStartY(selection.getStartPoint().y - offset);
                selection.setEndY(selection.getEndPoint().y - offset);
            }
        }
    }

    public void draw(Canvas canvas) {
        // Two handles are drawn only in copy mode. Otherwise, including before any touch has set
        // mode, the cursor handle is drawn.
        if (mode == SelectionMode.copy) {
            renderer.drawSelectionHandles(canvas, selection);
        } else {
            renderer.drawCursorHandle(canvas, selection);
        }
    }

    public void setCallback(SelectionCallback cb) {
        // A null callback is ignored and the previous one is kept.
        if (cb != null) {
            callback = cb;
        }
    }

    public void setEmulator(TerminalSession emulator) {
        this.emulator = emulator;
        // Caches the buffer reference and passes the terminal's rows and columns to the selection
        // for its own bounds.
        lines = this.emulator.getEmulator().getLineBuffer();
        selection.setTerminalSize(this.emulator.getEmulator().getRows(), this.emulator.getEmulator().getColumns());
    }

    public void setMetrics(TerminalMetrics metrics) {
        this.metrics = metrics;
        selection.setRowHeight(metrics.getCharHeight());
        selection.setColumnWidth(metrics.getCharWidth());
    }

    public void setListener(TerminalSelectionListener l) {
        listener = l;
    }

    public void setActionMode(boolean enable) {
        actionMode = enable;
    }

    /**
     * For isLeft, the rect spans from the start point to the end point. Otherwise it is a
     * zero-width rect one row tall, centred on the cursor. Example: cursor y 100 with row height
     * 30 gives top 85 and bottom 115.
     */
    public Rect getHandleBounds(boolean isLeft) {
        int left, right, top, bottom;
        if (isLeft) {
            left = selection.getStartPoint().x;
            right = selection.getEndPoint().x;
            top = 0;
            top += selection.getStartPoint().y;
            bottom = 0;
            bottom += selection.getEndPoint().y;
        } else {
            left = selection.getCursorPoint().x;
            right = selection.getCursorPoint().x;
            top = 0;
            top += selection.getCursorPoint().y - selection.getRowHeight() / 2;
            bottom = 0;
            bottom += selection.getCursorPoint().y + selection.getRowHeight() / 2;
        }
        return new Rect(left, top, right, bottom);
    }

    public boolean getActionMode() {
        return actionMode;
    }

    /**
     * Unlike copySelection, this also notifies the callback when one is set.
     */
    public void clearSelection() {
        setActionMode(false);
        if (callback != null) {
            callback.onSelectionCleared();
        }
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {

        boolean consume = false;
        // Reads the session's emulator and metrics, so setEmulator and setMetrics must come first.
        TerminalEmulator emulator = TextSelectionController.this.emulator.getEmulator();
        view = v;
        // The view size is refreshed on every event because the snap helpers and SelectionPoints
        // use it.
        selection.setViewWidth(v.getWidth());
        selection.setViewHeight(v.getHeight());
        float eventY = event.getY();

        // With no active selection, any touch action starts a mode, not only ACTION_DOWN.
        if (!actionMode) {
            int contactColumn = GridMath.snapX((int) event.getX(), v.getWidth(), emulator.getColumns(), metrics.getCharWidth());
            int contactRow = GridMath.snapY((int) eventY, v.getHeight(), emulator.getRows(), metrics.getCharHeight(), metrics.getLineSpacing());
            int bufferRow = GridMath.yToRow(contactRow, emulator.getRows(), metrics.getCharHeight());
            int startColumn = GridMath.xToColumn(contactColumn, emulator.getColumns(), metrics.getCharWidth());

            // Clamps the row into the cached buffer so a touch outside the text grid still reads a
            // real line.
            if (bufferRow < 0) {
                bufferRow = 0;
            } else if (bufferRow >= lines.length) {
                bufferRow = lines.length - 1;
            }

            long[] row = lines[bufferRow];

            // A touch on text starts copy mode, a touch on blank space starts paste mode.
            boolean allSpaces = true;
            // Only cells from the touched column to the end of the row are checked, so touching to
            // the right of the text counts as blank.
            for (int col = startColumn; col < row.length; col++) {
                char c = CellCodec.getChar(row[col]);
                if (c != ' ') {
                    allSpaces = false;
                    break;
                }
            }
            if (!allSpaces) {
                // The copy selection starts three character widths to the left of the touch and
                // ends three to the right and one row lower. Example: contact x 200 with char
                // width 10 gives start x 170 and end x 230.
                selection.setStart(contactColumn - metrics.getCharWidth() * 3, contactRow);
                selection.setBufferStart(contactColumn - metrics.getCharWidth() * 3, contactRow, this.emulator.getEmulator().getCursorOffset());
                selection.setEnd(metrics.getCharWidth() * 3 + contactColumn, metrics.getCharHeight() + contactRow);
                selection.setBufferEnd(metrics.getCharWidth() * 3 + contactColumn, metrics.getCharHeight() + contactRow, this.emulator.getEmulator().getCursorOffset());
                setActionMode(true);
                mode = SelectionMode.copy;
                if (listener != null) {
                    listener.onCopyModeStarted((TerminalView) v);
                }
                consume = true;
            } else {
                // Paste mode places the cursor handle at the emulator cursor. The y comes from the
                // row below, cursorY+1.
                int cursorX = this.emulator.getEmulator().getCursorX();
                int cursorY = this.emulator.getEmulator().getCursorY();
                int screenX = GridMath.columnToX(cursorX, metrics.getCharWidth());
                int screenY = GridMath.rowToY(cursorY + 1, (float) metrics.getCharHeight(), (float) metrics.getLineSpacing());
                setActionMode(true);
                selection.setCursor(screenX, screenY);
                mode = SelectionMode.paste;
                // The scroll callback is posted to run after this touch is handled. callback must
                // be set by then, or the call fails.
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSelectionScroll(TextSelectionController.this.emulator.getEmulator().getScrollbackRows()
                                - TextSelectionController.this.emulator.getEmulator().getCursorOffset(), false);
                    }
                });
                if (listener != null) {
                    listener.onPasteModeStarted((TerminalView) v);
                }
            }
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    int sr, sc, er, ec;
                    // Both branches compute the same snapped position: the finger position minus
                    // the grab offset.
                    if (dragMode == DRAG_START) {
                        sc = GridMath.snapX((int) (event.getX() - touchOffsetX), v.getWidth(), emulator.getColumns(), metrics.getCharWidth());
                        sr = GridMath.snapY((int) (eventY - touchOffsetY), v.getHeight(), emulator.getRows(), metrics.getCharHeight(), metrics.getLineSpacing());
                    } else {
                        sc = GridMath.snapX((int) (event.getX() - touchOffsetX), v.getWidth(), emulator.getColumns(), metrics.getCharWidth());
                        sr = GridMath.snapY((int) (eventY - touchOffsetY), v.getHeight(), emulator.getRows(), metrics.getCharHeight(), metrics.getLineSpacing());
                    }

                    // Keep the start handle above the end handle and vice versa.
                    if (dragMode == DRAG_START) {
                        if (sr >= selection.getEndPoint().y) {
                            sr = selection.getEndPoint().y - metrics.getCharHeight();
                        }
                    } else {
                        if (sr <= selection.getStartPoint().y) {
                            sr = selection.getStartPoint().y + metrics.getCharHeight();
                        }
                    }

                    int bufferRow = GridMath.yToRow(sr, emulator.getRows(), metrics.getCharHeight());
                    // The end point's y sits one row below its text row (see the copy-mode setup),
                    // so the row index is moved back by one. On row 0 the move is dropped without
                    // updating anything.
                    if (dragMode == DRAG_END) {
                        if (bufferRow == 0) {
                            break;
                        }
                        bufferRow--;
                    }

                    // When the handle is on the top row and the view is offset into scrollback,
                    // auto-scroll up starts. For the end handle this happens only when the buffer
                    // start row is at least three rows above the end row.
                    if (bufferRow == 0) {
                        if (this.emulator.getEmulator().getCursorOffset() != 0) {
                            if (dragMode == DRAG_START) {
                                if (!scrolling) {
                                    scrollUp = true;
                                    scrollTimer.start();
                                    scrolling = true;
                                }
                            } else {
                                if (selection.getBufferStart().y < selection.getBufferEnd().y - 2) {
                                    if (!scrolling) {
                                        scrollUp = true;
                                        scrollTimer.start();
                                        scrolling = true;
                                    }
                                }
                            }
                        }
                    } else if (bufferRow >= this.emulator.getEmulator().getRows() - 3) {
                        if (this.emulator.getEmulator().getCursorOffset() != this.emulator.getEmulator().getScrollbackRows()) {
                            if (dragMode == DRAG_END) {
                                if (!scrolling) {
                                    scrollUp = false;
                                    scrollTimer.start();
                                    scrolling = true;
                                }
                            } else {
                                if (selection.getBufferStart().y < selection.getBufferEnd().y - 2) {
                                    if (!scrolling) {
                                        scrollUp = false;
                                        scrollTimer.start();
                                        scrolling = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Leaving both edge zones stops any running auto-scroll.
                        if (scrolling) {
                            scrollTimer.cancel();
                            scrolling = false;
                        }
                    }

                    int lineEnd = 0;
                    // If the row lies outside the cached buffer, the stack trace is printed and
                    // lineEnd stays 0.
                    try {
                        lineEnd = lineEndColumn(lines[bufferRow]);
                    } catch (IndexOutOfBoundsException ioobe) {
                        ThrowableExtension.printStackTrace(ioobe);
                    }

                    if (dragMode == DRAG_START) {
                        // A start position on the row directly above the end and to its right
                        // (within one column) would cross the handles. The move is ignored but the
                        // event is consumed.
                        if (sr + metrics.getCharHeight() == selection.getEndPoint().y && sc + metrics.getCharWidth() > selection.getEndPoint().x) {
                            consume = true;
                            break;
                        }
                        // The handle may sit at most one column past the row's last character. If
                        // it goes further, it snaps there, or to x 0 when the row gives a line end
                        // of 0.
                        if (sc <= lineEnd + metrics.getCharWidth()) {
                            selection.setStart(sc, sr);
                            selection.setBufferStart(sc, sr, this.emulator.getEmulator().getCursorOffset());
                        } else {
                            if (lineEnd != 0) {
                                selection.setStart(lineEnd + metrics.getCharWidth(), sr);
                                selection.setBufferStart(lineEnd + metrics.getCharWidth(), sr, this.emulator.getEmulator().getCursorOffset());
                            } else {
                                selection.setStart(lineEnd, sr);
                                selection.setBufferStart(lineEnd, sr, this.emulator.getEmulator().getCursorOffset());
                            }
                        }
                    } else if (dragMode == DRAG_END) {
                        // Mirror of the start-handle check: the end may not move left of the start
                        // on the row directly below it.
                        if (sr - metrics.getCharHeight() == selection.getStartPoint().y && sc - metrics.getCharWidth() < selection.getStartPoint().x) {
                            consume = true;
                            break;
                        }
                        if (sc <= lineEnd + metrics.getCharWidth()) {
                            selection.setEnd(sc, sr);
                            selection.setBufferEnd(sc, sr, this.emulator.getEmulator().getCursorOffset());
                        } else {
                            if (lineEnd != 0) {
                                selection.setEnd(lineEnd + metrics.getCharWidth(), sr);
                                selection.setBufferEnd(lineEnd + metrics.getCharWidth(), sr, this.emulator.getEmulator().getCursorOffset());
                            } else {
                                selection.setEnd(lineEnd, sr);
                                selection.setBufferEnd(lineEnd, sr, this.emulator.getEmulator().getCursorOffset());
                            }
                        }
                    }
                    if (listener != null) {
                        listener.onSelectionChanged();
                    }
                }
                break;
                case MotionEvent.ACTION_DOWN:
                    // Hit-tests the start handle. Horizontally, the finger must be within one
                    // handle width of the anchor, shifted half a width depending on the flip.
                    if (mode == SelectionMode.copy) {
                        int dx = leftFlipped ? leftHandle.getWidth() / 2 : -leftHandle.getWidth() / 2;
                        if (Math.abs(event.getX() - (dx + selection.getStartPoint().x)) < leftHandle.getWidth()) {
                            // Vertical distance is measured from the bottom of the start row. It
                            // is accepted from half a handle height above to 1.5 heights below.
                            // Example: a 40 px handle accepts -20 < diff < 60.
                            int diff = (int) (eventY - selection.getStartPoint().y - selection.getRowHeight());
                            if (diff <= 0 && diff > -leftHandle.getHeight() / 2 || (diff >= 0 && diff < leftHandle.getHeight() * 3 / 2)) {
                                touchOffsetX = event.getX() - selection.getStartPoint().x;
                                touchOffsetY = eventY - selection.getStartPoint().y - selection.getRowHeight();
                                dragMode = DRAG_START;
                                callback.setMenuVisible(false);
                                break;
                            }
                        }

                        // check right
                        dx = rightFlipped ? -rightHandle.getWidth() / 2 : rightHandle.getWidth() / 2;
                        // The end handle uses the same test, but its anchor is the end point's y
                        // itself, with no row height added.
                        if (Math.abs(event.getX() - (dx + selection.getEndPoint().x)) < rightHandle.getWidth()) {
                            int diff = (int) (eventY - selection.getEndPoint().y);
                            if (diff <= 0 && diff > -rightHandle.getHeight() / 2 || (diff >= 0 && diff < rightHandle.getHeight() * 3 / 2)) {
                                touchOffsetX = event.getX() - selection.getEndPoint().x;
                                touchOffsetY = eventY - selection.getEndPoint().y;
                                dragMode = DRAG_END;
                                callback.setMenuVisible(false);
                                break;
                            }
                        }

                        // A touch that misses both handles, or any touch in paste mode, ends the
                        // selection.
                        callback.onSelectionCleared();
                        setActionMode(false);
                    } else {
                        callback.onSelectionCleared();
                        setActionMode(false);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting the finger stops auto-scroll. This is the only place a gesture that
                    // ends inside an edge zone cancels the timer.
                    if (actionMode) {
                        if (scrolling) {
                            scrollTimer.cancel();
                            scrolling = false;
                        }
                    }
                    break;
            }
        }

        // Returns true only when copy mode starts or when a move is blocked to keep the handles
        // from crossing.
        return consume;
    }

}
