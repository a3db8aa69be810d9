/*
 * Shared state between the selection logic and HandleRenderer: the pixel corners, the paste
 * cursor, and the same corners converted to buffer cells using the row height, column width and
 * terminal size stored alongside. The getters return the live Point objects, so a caller that
 * changes them changes this state. Until the sizes are set, setBufferStart and setBufferEnd yield
 * column and row 0.
 */
package com.valmenex.terminal.selection;

import android.graphics.Point;

/**
 * The selection's start and end in view pixels and in buffer cells, and the paste cursor. The
 * start is the top left corner of the first selected cell, the end the bottom right corner of
 * the last one, so in the buffer the end row and column are exclusive.
 */
public class SelectionPoints {

    /**
     * These are final and handed out directly, so readers see every later change without copying.
     */
    private final Point startPoint = new Point();
    private final Point endPoint = new Point();
    private final Point cursorPoint = new Point();
    private final Point bufferStart = new Point();
    private final Point bufferEnd = new Point();

    private int rows;
    private int columns;
    private int rowHeight;
    private int columnWidth;
    private int viewWidth;
    private int viewHeight;

    public Point getStartPoint() {
        return startPoint;
    }

    public Point getEndPoint() {
        return endPoint;
    }

    public Point getCursorPoint() {
        return cursorPoint;
    }

    public Point getBufferStart() {
        return bufferStart;
    }

    public Point getBufferEnd() {
        return bufferEnd;
    }

    public void setStart(int x, int y) {
        startPoint.set(x, y);
    }

    public void setEnd(int x, int y) {
        endPoint.set(x, y);
    }

    /**
     * Changes only the row of the corner and keeps its column.
     */
    public void setStartY(int y) {
        startPoint.y = y;
    }

    public void setEndY(int y) {
        endPoint.y = y;
    }

    public void setCursor(int x, int y) {
        cursorPoint.set(x, y);
    }

    /** Sets the buffer start from view pixels; offset is the buffer row shown at the top. */
    public void setBufferStart(int x, int y, int offset) {
        toBuffer(bufferStart, x, y, offset);
    }

    public void setBufferEnd(int x, int y, int offset) {
        toBuffer(bufferEnd, x, y, offset);
    }

    private void toBuffer(Point point, int x, int y, int offset) {
        // A zero width or height, as before the sizes are set, yields cell 0 instead of dividing
        // by zero.
        final int column = columnWidth > 0 ? x / columnWidth : 0;
        final int row = rowHeight > 0 ? y / rowHeight : 0;
        // The column may equal columns because the end is exclusive; rows get only a lower bound.
        // Example with columnWidth 10, columns 80, rowHeight 20 and offset 5: x 95, y 45 gives
        // column 9, row 7, and x 900 clamps to 80. Integer division truncates toward zero, so y −5
        // still gives row 0 plus offset.
        point.set(Math.max(0, Math.min(column, columns)), Math.max(0, row + offset));
    }

    public void setTerminalSize(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
    }

    public int getRows() {
        return rows;
    }

    public int getRowHeight() {
        return rowHeight;
    }

    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }

    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }
}
