package com.valmenex.terminal.selection;

/**
 * Told by the selection controller about what the view around it must do.
 */
public interface SelectionCallback {

    /** The selection ended. */
    void onSelectionCleared();

    /** Scroll the terminal by delta rows while a handle is dragged; endTop is the direction. */
    void onSelectionScroll(int delta, boolean endTop);

    /** Show or hide the copy/paste action menu. */
    void setMenuVisible(boolean visible);
}
