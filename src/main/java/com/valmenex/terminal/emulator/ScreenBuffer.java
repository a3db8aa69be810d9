/*
 * Copies at most rows source rows into freshly allocated arrays of exactly columns cells each, so
 * drawing can mark cells without reaching the source lines.
 */
package com.valmenex.terminal.emulator;

/**
 * A copy of the visible rows taken for one drawing pass, so that the renderer may mark cells
 * (the cursor) without touching the terminal's buffer.
 */
public class ScreenBuffer {

    private final long[][] rows;

    public ScreenBuffer(int rows, int columns, long[][] lines) {
        this.rows = new long[Math.min(rows, lines.length)][];
        for (int i = 0; i < this.rows.length; i++) {
            this.rows[i] = new long[columns];
            // Shorter source rows leave trailing zero cells and longer ones are cut: with 80
            // columns, a 100-cell row keeps its first 80.
            System.arraycopy(lines[i], 0, this.rows[i], 0, Math.min(columns, lines[i].length));
        }
    }

    public long[][] getRows() {
        return rows;
    }
}
