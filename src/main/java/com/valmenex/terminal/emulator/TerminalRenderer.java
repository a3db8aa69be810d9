/*
 * Paints a terminal screen onto an Android Canvas, either straight onto a caller's canvas through
 * draw or into an off-screen ARGB bitmap through createBitmap followed by render. Each pass fills
 * the background, walks the emulator snapshot row by row, groups neighbouring cells whose
 * attribute bits match into runs, and draws each run clipped to its cells with colours resolved
 * through the ColorScheme. The cursor cell gets a complemented background, and the bitmap path
 * adds a translucent cursor rectangle. Text between getCursorPosition and the cursor is
 * underlined, and draw adds a completion hint after the cells. A scheme must be set before any
 * snapshot with rows is drawn, since the run code reads it without a null check.
 */
package com.valmenex.terminal.emulator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.buffer.CellCodec;
import com.valmenex.terminal.completion.CompletionGroup;
import com.valmenex.terminal.completion.CompletionItem;
import com.valmenex.terminal.colors.ColorScheme;
import com.valmenex.terminal.style.TerminalMetrics;
import com.valmenex.terminal.util.GridMath;

public class TerminalRenderer {
    private final TerminalEmulator terminal;

    private Paint textPaint;
    private Paint cursorPaint;
    /**
     * The bitmap and its canvas are set together by createBitmap and cleared together by recycle;
     * render draws only while bitmapCanvas is non-null.
     */
    private Bitmap bitmap;
    private Canvas bitmapCanvas;

    /**
     * Last canvas passed to draw; drawBackground falls back to it when given null.
     */
    private Canvas defaultCanvas;

    private ColorScheme colorScheme;

    /**
     * Recomputed on every drawBackground call from the scheme and the reverse-video state.
     */
    private int backgroundColor = Color.BLACK;
    /**
     * Renderer-side switch, ANDed with the emulator's own cursor flag when cells are drawn;
     * drawCursor checks only the emulator flag.
     */
    private boolean cursorEnabled = true;

    public TerminalRenderer(TerminalEmulator terminal) {
        this.terminal = terminal;
    }

    private Paint underlinedPaint(Paint paint) {
        Paint underlinedPaint = new Paint(paint);
        underlinedPaint.setUnderlineText(true);
        return underlinedPaint;
    }

    /**
     * top and bottom are offsets from startY, so the rectangle is cCount pixels wide and spans
     * startY + top to startY + bottom; a null canvas or paint draws nothing.
     */
    private void fillRect(Canvas canvas, int startX, int startY, int cCount,
                          int top, int bottom, Paint paint) {
        if (canvas == null || paint == null) {
            return;
        }

        canvas.drawRect(startX, startY + top, startX + cCount, startY + bottom, paint);
    }

    private void drawRun(Canvas canvas, int y, TerminalMetrics metrics, Paint textPaint,
                         char[] text, int count, int top, boolean isReverse, int cursorX,
                         int drawParamsX, int cellsCountInRun, long attributes, int foreground,
                         int background) {
        // Clips to exactly the run's cells so the drawPaint fill below stays inside them; drawRow
        // wraps this call in save/restore to undo the clip.
        canvas.clipRect(drawParamsX, metrics.getCellTop() + top, cellsCountInRun
                * metrics.getCharWidth() + drawParamsX, metrics.getCellBottom() + top);

        // cursorX is the run's first column, so the cursor colour replaces the fill only when the
        // cursor sits on the first cell of a run.
        if (cursorEnabled && terminal.getCursorY() == y && terminal.getCursorX() == cursorX &&
                cursorPaint != null && terminal.isCursorEnabled() && terminal.isAtBottom()) {
            textPaint.setColor(colorScheme.getCursorColor());
        }

        // Fills the whole clip with the paint's current colour, which drawRow set to the run's
        // fill colour.
        canvas.drawPaint(textPaint);

        // The glyph takes the opposite colour to the fill: background for inverted cells,
        // otherwise the foreground, which the scheme may brighten for bold.
        if (CellCodec.isInverse(attributes) != isReverse) {
            textPaint.setColor(colorScheme.getBackgroundColor(background));
        } else {
            textPaint.setColor(colorScheme.getForegroundColor(foreground,
                    CellCodec.isBold(attributes)));
        }

        Point selection = terminal.getCursorPosition();
        int _y = terminal.getCursorY();

        // The selection runs from getCursorPosition to the cursor row; rows outside it are drawn
        // in one call, and count is the index of the last character, hence count + 1.
        if (selection == null || y < selection.y || y > _y) {
            canvas.drawText(text, 0, count + 1, drawParamsX, top, textPaint);

            return;
        }

        Paint selectedPaint = underlinedPaint(textPaint);
        int _x = terminal.getCursorX();
        for (int i = 0; i < count + 1; ++i) {
            int j = cursorX + i;

            // For example, with selection start (5,2) and cursor (3,4): row 2 is underlined from
            // column 5 on, row 3 entirely, and row 4 only before column 3.
            if ((j < _x && y == _y || y < _y) && y == selection.y && j >= selection.x
                    || j < _x && y > selection.y
                    || y > selection.y && y < _y) {
                canvas.drawText(text, i, 1, GridMath.columnToX(j, metrics.getCharWidth()),
                        top, selectedPaint);
            } else {
                canvas.drawText(text, i, 1, GridMath.columnToX(j, metrics.getCharWidth()),
                        top, textPaint);
            }
        }
    }

    /**
     * One paint serves the whole pass, so underline, bold and colour set by drawRow carry over
     * from run to run until overwritten.
     */
    private void drawCells(Canvas canvas, ScreenBuffer snapshot, TerminalMetrics metrics) {
        long[][] theBuffer = snapshot.getRows();
        Paint paint = createTextPaint(metrics);
        int length = theBuffer.length;
        for (int line = 0; line < length; ++line) {
            drawRow(canvas, theBuffer[line], line, metrics, paint);
        }
    }

    /**
     * Draws s starting at grid cell pos and wraps at the width of the snapshot's first row. For
     * example, width 10, pos.x 7 and a 5-character string give 3 characters at column 7, then the
     * last 2 at column 0 of the next row.
     */
    private void drawWrappedText(Canvas c, TerminalMetrics metrics, String s, Point pos,
                                 Paint paint) {
        long[] line = terminal.getSnapshot().getRows()[0];
        int carriageReturnIndex = line.length;
        int sLength = s.length();

        int symbolsPrinted = 0;
        int lineBreak = 0;

        int nextPosX = pos.x;
        int nextPosY = pos.y;

        while (sLength > 0) {
            int count = sLength;
            int cX = GridMath.columnToX(nextPosX, metrics.getCharWidth());
            int cY = GridMath.rowToY(nextPosY, metrics.getCharHeight(),
                    metrics.getCellBottom());

            if (nextPosX + lineBreak + sLength > carriageReturnIndex) {
                count = carriageReturnIndex - nextPosX;

                if (count > sLength) {
                    count = sLength;
                }

                nextPosY += 1;
                nextPosX = 0;
                lineBreak = count;
                sLength -= count;
            } else {
                sLength = 0;
            }

            // Android's drawText(String, start, end, ...) takes an end index, not a length.
            c.drawText(s, symbolsPrinted, symbolsPrinted + count, cX, cY, paint);
            symbolsPrinted = lineBreak;
        }
    }

    /**
     * Splits one row into runs of cells with equal attribute bits, sets the run's fill colour,
     * underline and bold on textPaint, and hands each run to drawRun.
     */
    private void drawRow(Canvas canvas, long[] lineData, int y, TerminalMetrics metrics, Paint textPaint) {
        if (lineData == null) {
            return;
        }

        int rowLength = lineData.length;
        char[] drawBuffer = new char[rowLength];

        int bufferLength = 0;
        int topOffset = GridMath.rowToY(y, metrics.getCharHeight(),
                metrics.getCellBottom());

        boolean isReverse = terminal.isReverseVideo();

        int cursorX = terminal.getCursorX();

        // Invert the background of the cell under the cursor
        try {
            if (cursorEnabled && terminal.getCursorY() == y && cursorPaint != null &&
                    terminal.isCursorEnabled() && terminal.isAtBottom() &&
                    lineData.length > cursorX) {
                // The complemented background is written into lineData itself, so the run grouping
                // below sees the cursor cell with its changed attribute bits.
                long cellData = lineData[cursorX];
                lineData[cursorX] = CellCodec.withBackground(cellData,
                        ~CellCodec.getBackground(cellData));
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // A negative cursor column passes the length check and throws here; the exception is
            // logged instead of propagated.
            Crashlytics.logException(e);
        }

        int cursorPosX = 0;

        while (cursorPosX < rowLength) {
            int drawParamsX = GridMath.columnToX(cursorPosX, metrics.getCharWidth());
            long cellData = lineData[cursorPosX];

            int foreground = CellCodec.getForeground(cellData);
            int background = CellCodec.getBackground(cellData);

            drawBuffer[0] = CellCodec.getChar(cellData);
            textPaint.setUnderlineText(CellCodec.isUnderline(cellData));
            textPaint.setFakeBoldText(CellCodec.isBold(cellData));
            // Fill colour for drawRun: foreground when the cell's inverse flag differs from screen
            // reverse-video, otherwise background.
            if (CellCodec.isInverse(cellData) != isReverse) {
                textPaint.setColor(colorScheme.getForegroundColor(foreground, false));
            } else {
                textPaint.setColor(colorScheme.getBackgroundColor(background));
            }

            boolean wideRun = CellCodec.getCharWidth(CellCodec.getChar(cellData)) > 1;

            int i = 1;
            while (cursorPosX + i < rowLength) {
                // A wide character also covers the following cell, so the run takes that cell as
                // well and ends there.
                if (wideRun) {
                    ++i;
                    break;
                }

                long nextCellData = lineData[cursorPosX + i];
                char nextCharacter = CellCodec.getChar(nextCellData);
                wideRun = CellCodec.getCharWidth(nextCharacter) > 1;

                // Cells join a run only if their attributes (all but the character bits) match
                cellData &= ~0xFFFFL;
                if (cellData != (nextCellData & ~0xFFFFL)) {
                    break;
                }

                // bufferLength ends as the index of the run's last character, not the number of
                // characters.
                drawBuffer[++bufferLength] = nextCharacter;

                ++i;
            }

            canvas.save();
            drawRun(canvas, y, metrics, textPaint, drawBuffer, bufferLength, topOffset,
                    isReverse, cursorPosX, drawParamsX, i, cellData,
                    foreground, background);
            canvas.restore();

            // For example, cells "abc" sharing attributes give bufferLength 2 and i 3, so three
            // characters are drawn and the scan jumps three columns.
            cursorPosX += i;
            bufferLength = 0;
        }
    }

    private Paint createTextPaint(TerminalMetrics metrics) {
        // Reverse video swaps which metrics colour the default text paint starts with.
        int textColor = terminal.isReverseVideo() ? metrics.getPrimaryColor() : metrics.getSecondaryColor();
        Paint p = new Paint();
        p.setColor(textColor);
        p.setStyle(Paint.Style.FILL);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(metrics.getTypeface());
        p.setTextSize(metrics.getTextSize());
        // setFlags replaces every flag, so anti-aliasing has to be added after it.
        p.setFlags(Paint.FILTER_BITMAP_FLAG);
        p.setAntiAlias(true);
        return p;
    }

    /**
     * Draws the cells of the screen buffer
     */
    private void drawContent(Canvas canvas, TerminalMetrics metrics) {
        if (canvas == null) {
            return;
        }

        ScreenBuffer snapshot = terminal.getSnapshot();

        if (snapshot == null) {
            return;
        }

        drawCells(canvas, snapshot, metrics);
    }

    private void drawCursor(Canvas canvas, TerminalMetrics metrics) {
        if (!terminal.isAtBottom() || !terminal.isCursorEnabled() || cursorPaint == null) {
            return;
        }

        int cursorWidth = metrics.getCharWidth();

        int y = terminal.getCursorY();
        int x = terminal.getCursorX();

        int cWidth = 1;

        long[][] buffer = terminal.getSnapshot().getRows();
        // Falls back to a one-cell cursor when the cursor lies outside the snapshot.
        if (buffer.length > y && buffer[y].length > x) {
            cWidth = CellCodec.getCharWidth(CellCodec.getChar(buffer[y][x]));
        }

        // Alpha 150 of 255 keeps the glyph under the cursor visible.
        cursorPaint.setAlpha(150);
        fillRect(canvas, GridMath.columnToX(x, metrics.getCharWidth()),
                GridMath.rowToY(y, metrics.getCharHeight(),
                        metrics.getCellBottom()),
                cursorWidth * cWidth, metrics.getCellTop(),
                metrics.getCellBottom(), cursorPaint);
    }

    private void initPaints(TerminalMetrics metrics) {
        // This field paint is used only by drawBackground; drawRow and drawRun get their own paint
        // from createTextPaint.
        textPaint = createCursorPaint(metrics);
        cursorPaint = new Paint();
        cursorPaint.setAntiAlias(true);

        // Without a scheme the cursor paint keeps its default colour until setColorScheme sets it.
        if (colorScheme != null) {
            cursorPaint.setColor(colorScheme.getCursorColor());
        }
    }

    private Paint createCursorPaint(TerminalMetrics metrics) {
        Paint paint = new Paint();
        paint.setColor(metrics.getPrimaryColor());
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(metrics.getTypeface());
        paint.setTextSize(metrics.getTextSize());
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    /**
     * Shows the rest of the first completion item after the typed query, as translucent text
     * wrapped from the selected index.
     */
    private void drawSearchOverlay(Canvas canvas, TerminalMetrics metrics) {
        if (!terminal.isAtBottom() || !terminal.isCursorEnabled() || cursorPaint == null) {
            return;
        }

        CompletionGroup marker = terminal.getMarker();

        if (marker != null && marker.getItems().size() > 0) {
            final String text;
            CompletionItem item = marker.getItems().get(0);
            StringBuilder descBuilder = new StringBuilder(item.toString());
            String query = marker.getText();
            // For example, item "history -c" with query "his" shows "tory", the text up to the
            // next space.
            int i = descBuilder.indexOf(query);

            if (i > -1) {
                int end = descBuilder.indexOf(" ", i + query.length());
                text = descBuilder.substring(i + query.length(),
                        end == -1 ? descBuilder.length() : end);
            } else {
                text = "";
            }

            int screenWidth = terminal.getSnapshot().getRows()[0].length;
            Integer selectedIndex = marker.getSelectedIndex();

            if (!TextUtils.isEmpty(text) && selectedIndex != null) {
                Paint textPaint = createSearchPaint(metrics);

                canvas.save();
                // The index is a flat cell offset; with width 80, index 85 gives column 5, row 1.
                int x = selectedIndex % screenWidth;
                int y = selectedIndex / screenWidth;
                drawWrappedText(canvas, metrics, text, new Point(x, y), textPaint);
                canvas.restore();
            }
        }
    }

    private Paint createSearchPaint(TerminalMetrics metrics) {
        Paint paint = createTextPaint(metrics);
        paint.setColor(colorScheme.getForegroundColor(Color.WHITE, false));
        paint.setAlpha(150);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    /**
     * Returns null and keeps any previous bitmap when either size is zero or negative; otherwise
     * it replaces the bitmap and canvas used by render.
     */
    public Bitmap createBitmap(int oldWidth, int oldHeight, TerminalMetrics metrics) throws OutOfMemoryError {
        Rect displayRect = new Rect(0, 0, oldWidth, oldHeight);

        Bitmap output = null;

        if (displayRect.width() > 0 && displayRect.height() > 0) {
            output = Bitmap.createBitmap(displayRect.width(), displayRect.height(), Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(output);
            bitmap = output;
            // Shifts all bitmap drawing down by one character height.
            bitmapCanvas.translate(0, metrics.getCharHeight());
        }

        return output;
    }

    /**
     * Without recreate it returns the cached bitmap as is. Otherwise it redraws into it and
     * returns null when metrics are null or no bitmap exists yet.
     */
    Bitmap render(TerminalMetrics metrics, boolean recreate) {
        if (!recreate) {
            return bitmap;
        } else if (metrics != null) {
            initPaints(metrics);
            if (bitmapCanvas != null) {
                drawBackground(bitmapCanvas);
                drawContent(bitmapCanvas, metrics);
                drawCursor(bitmapCanvas, metrics);
                return bitmap;
            }
        }

        return null;
    }

    /**
     * After this, render returns null until createBitmap runs again.
     */
    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
        }

        bitmapCanvas = null;
        bitmap = null;
    }

    /**
     * Fills all canvas with background colour
     */
    void drawBackground(Canvas canvas) {
        if (canvas == null) {
            canvas = defaultCanvas;
        }

        // textPaint is set only by initPaints, so nothing is drawn before the paints exist.
        if (colorScheme == null || canvas == null || textPaint == null) {
            return;
        }

        // In reverse video the default foreground becomes the fill.
        if (terminal.isReverseVideo()) {
            backgroundColor = colorScheme.getDefaultForegroundColor(false);
        } else {
            backgroundColor = colorScheme.getDefaultBackgroundColor();
        }

        textPaint.setColor(backgroundColor);
        canvas.drawPaint(textPaint);
    }

    /**
     * Paints are rebuilt first because drawBackground needs textPaint; this path draws no cursor
     * rectangle.
     */
    void draw(Canvas canvas, TerminalMetrics metrics) {
        defaultCanvas = canvas;
        initPaints(metrics);
        drawBackground(canvas);
        drawContent(canvas, metrics);
        drawSearchOverlay(canvas, metrics);
    }

    /**
     * scheme must be non-null; it is dereferenced directly.
     */
    public void setColorScheme(ColorScheme scheme) {
        colorScheme = scheme;
        if (cursorPaint != null)
            cursorPaint.setColor(colorScheme.getCursorColor());

        backgroundColor = colorScheme.getDefaultBackgroundColor();
    }

    public void setCursorEnabled(boolean enable) {
        cursorEnabled = enable;
    }

    public void setTextStyle(TerminalMetrics metrics) {
        initPaints(metrics);
    }

    public ColorScheme getColorScheme() {
        return colorScheme;
    }
}
