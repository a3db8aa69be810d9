/*
 * Target of touch handling. TerminalTouchListener sends swipes as move calls, drags as scrollBy
 * with the drag's row count negated, and pinches as zoom with the spacing ratio.
 */
package com.valmenex.terminal.gesture;

/**
 * What touch gestures on the terminal turn into: cursor and paging keys, zoom and scrolling.
 */
public interface TerminalInputListener {

    void moveUp();

    void moveDown();

    void moveLeft();

    void moveRight();

    void pageUp();

    void pageDown();

    void home();

    void end();

    /** Pinch: a factor above 1 grows the font, below 1 shrinks it. */
    void zoom(float scaleFactor);

    /** Scrolls by step rows, positive towards the newest output. */
    void scrollBy(int step, boolean isSelection);
}
