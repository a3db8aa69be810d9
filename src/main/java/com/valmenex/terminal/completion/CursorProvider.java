package com.valmenex.terminal.completion;

/**
 * Gives the completion controller the screen's cells and the cursor's place in them.
 */
public interface CursorProvider {

    /** The screen's cells row after row. */
    long[] getCurrentLine();

    /** The cursor's index in {@link #getCurrentLine()}: row * columns + column. */
    int getCursorOffset();
}
