/*
 * Paints a selection from the pixel corners in SelectionPoints. Each row between start and end
 * gets a translucent rectangle, then a handle bitmap goes at each corner, mirrored toward the
 * inside when it would cross its side of the view. The last mirrored state of each handle is kept,
 * so the listener hears only about changes. The paste cursor handle is drawn separately by
 * drawCursorHandle.
 */
package com.valmenex.terminal.selection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.valmenex.terminal.colors.ColorScheme;

/**
 * Draws the selection highlight with its two handles, or the single paste cursor handle. A
 * handle that would leave the view on its side is drawn mirrored, and the listener told.
 */
public class HandleRenderer {

    private static final int HIGHLIGHT_ALPHA = 90;

    private final Bitmap leftHandle;
    private final Bitmap rightHandle;
    private final Bitmap middleHandle;
    private final Paint highlightPaint = new Paint();
    private final Paint handlePaint = new Paint();

    private HandleDragListener handleListener;
    private boolean leftFlipped;
    private boolean rightFlipped;

    public HandleRenderer(Bitmap leftHandle, Bitmap rightHandle, Bitmap middleHandle, ColorScheme scheme) {
        this.leftHandle = leftHandle;
        this.rightHandle = rightHandle;
        this.middleHandle = middleHandle;
        // The alpha is set after the colour because setColor also replaces the alpha; in the
        // reverse order the highlight would be painted opaque.
        highlightPaint.setColor(scheme != null ? scheme.getCursorColor() : Color.GRAY);
        highlightPaint.setAlpha(HIGHLIGHT_ALPHA);
        highlightPaint.setStyle(Paint.Style.FILL);
        handlePaint.setFilterBitmap(true);
    }

    public void setHandleListener(HandleDragListener handleListener) {
        this.handleListener = handleListener;
    }

    public void drawSelectionHandles(Canvas canvas, SelectionPoints selection) {
        final Point start = selection.getStartPoint();
        final Point end = selection.getEndPoint();
        final int rowHeight = selection.getRowHeight();
        final int width = selection.getViewWidth();
        // Rows are not painted past the view or past the last terminal row, whichever comes first.
        final int bottom = Math.min(selection.getViewHeight(), selection.getRows() * rowHeight);

        // first row from the start, full rows between, last row up to the end
        for (int top = start.y; top < end.y && top < bottom; top += rowHeight) {
            // Rows scrolled wholly above the view are skipped, but top still advances past them.
            if (top + rowHeight <= 0) {
                continue;
            }
            // Example with rowHeight 20, start (30,0) and end (50,40): the row at 0 spans x 30 to
            // the view width, and the row at 20 reaches end.y, so it spans 0 to 50.
            final int left = top == start.y ? start.x : 0;
            final int right = top + rowHeight >= end.y ? end.x : width;
            canvas.drawRect(left, top, right, top + rowHeight, highlightPaint);
        }

        final boolean flipLeft = start.x - leftHandle.getWidth() < 0;
        if (flipLeft != leftFlipped) {
            leftFlipped = flipLeft;
            if (handleListener != null) {
                handleListener.onLeftHandleFlipped(flipLeft);
            }
        }
        final boolean flipRight = end.x + rightHandle.getWidth() > width;
        if (flipRight != rightFlipped) {
            rightFlipped = flipRight;
            if (handleListener != null) {
                handleListener.onRightHandleFlipped(flipRight);
            }
        }

        // Unmirrored, the left handle hangs below the start row to the left of start.x; mirrored,
        // it extends right from start.x instead. The right handle hangs from end.y, which is
        // already the bottom of the end row.
        drawHandle(canvas, leftHandle, flipLeft, flipLeft ? start.x : start.x - leftHandle.getWidth(),
                start.y + rowHeight);
        drawHandle(canvas, rightHandle, flipRight, flipRight ? end.x - rightHandle.getWidth() : end.x,
                end.y);
    }

    public void drawCursorHandle(Canvas canvas, SelectionPoints selection) {
        final Point cursor = selection.getCursorPoint();
        // Centred horizontally on the cursor and hung below it.
        canvas.drawBitmap(middleHandle, cursor.x - middleHandle.getWidth() / 2f, cursor.y, handlePaint);
    }

    private void drawHandle(Canvas canvas, Bitmap handle, boolean flipped, int x, int y) {
        canvas.save();
        if (flipped) {
            // Mirrors about the bitmap's centre, so the bitmap stays inside the same rectangle.
            canvas.scale(-1f, 1f, x + handle.getWidth() / 2f, y + handle.getHeight() / 2f);
        }
        canvas.drawBitmap(handle, x, y, handlePaint);
        canvas.restore();
    }
}
