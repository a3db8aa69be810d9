/*
 * Static helpers that map between character-cell positions and pixels, plus two window-size
 * queries. The pixel-to-cell methods use integer division and clamp the result. They return 0 when
 * the cell size is not positive, instead of dividing by zero. The cell variants clamp to the last
 * cell, and the boundary variants clamp to the count itself.
 */
package com.valmenex.terminal.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.WindowManager;

/**
 * Conversions between terminal rows and columns and pixels.
 */
public final class GridMath {

    private GridMath() {
    }

    private static int clamp(int value, int min, int max) {
        // If max is below min, min wins; for example, clamp(5, 0, -1) gives 0.
        return Math.max(min, Math.min(value, max));
    }

    public static int columnToX(int column, int charWidth) {
        return column * charWidth;
    }

    /** Pixel y of a row: row * rowHeight less the offset. */
    public static int rowToY(int row, float rowHeight, float offset) {
        // For example, row 3, rowHeight 20.5 and offset 10 give 61.5 - 10 = 51.5, which rounds to
        // 52.
        return Math.round(row * rowHeight - offset);
    }

    /** The column under pixel x, within the screen. */
    public static int columnAt(int x, int columns, int charWidth) {
        // For example, with 80 columns of 10 px, x 805 gives 80, which is clamped to 79. A
        // negative x divides toward zero and clamps to 0.
        return charWidth <= 0 ? 0 : clamp(x / charWidth, 0, columns - 1);
    }

    /** The row under pixel y, within the screen. */
    public static int rowAt(int y, int rows, int charHeight) {
        return charHeight <= 0 ? 0 : clamp(y / charHeight, 0, rows - 1);
    }

    /** Column of a column boundary at pixel x, from 0 to columns. */
    public static int xToColumn(int x, int columns, int columnWidth) {
        // Takes the same input as columnAt but clamps to columns, so x 805 gives 80, the right
        // edge.
        return columnWidth <= 0 ? 0 : clamp(x / columnWidth, 0, columns);
    }

    /** Row of a row boundary at pixel y, from 0 to rows. */
    public static int yToRow(int y, int rows, int rowHeight) {
        return rowHeight <= 0 ? 0 : clamp(y / rowHeight, 0, rows);
    }

    /** Moves pixel x to the column boundary at or left of it, inside the view and the screen. */
    public static int snapX(int x, int viewWidth, int columns, int columnWidth) {
        if (columnWidth <= 0) {
            return 0;
        }
        // The limit is the smaller of the screen's columns and the whole columns that fit in the
        // view. For example, viewWidth 795, columnWidth 10 and 80 columns give a limit of 79, so x
        // 900 snaps to 790.
        final int maxColumns = Math.min(columns, viewWidth / columnWidth);
        return columnToX(clamp(x / columnWidth, 0, maxColumns), columnWidth);
    }

    /**
     * Moves pixel y to the row boundary at or above it, inside the view and the screen. Rows
     * start at multiples of the row height, the line spacing being part of the row.
     */
    public static int snapY(int y, int viewHeight, int rows, int rowHeight, int lineSpacing) {
        if (rowHeight <= 0) {
            return 0;
        }
        final int maxRows = Math.min(rows, viewHeight / rowHeight);
        // For example, y 55 with rowHeight 20 gives 55 / 20 = 2 and so 40, provided 2 is within
        // both the rows and the view.
        return clamp(y / rowHeight, 0, maxRows) * rowHeight;
    }

    /** The display's bounds. */
    public static Rect screenHeight(Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return new Rect(0, 0, size.x, size.y);
    }

    /** The part of the activity's window not covered by system windows such as the keyboard. */
    public static Rect visibleFrame(Context context) {
        // Only an Activity has a window to ask. Any other context yields null, which callers must
        // handle.
        if (!(context instanceof Activity)) {
            return null;
        }
        final Rect frame = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame;
    }
}
