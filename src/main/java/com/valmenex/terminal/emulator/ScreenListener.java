/*
 * Callbacks through which the emulator reports redraws, cursor moves, bells and size changes to an
 * observer.
 */
package com.valmenex.terminal.emulator;

/**
 * Told about changes of the terminal screen.
 */
public interface ScreenListener {

    void onScreenChanged();

    void onCursorMoved(int column, int row);

    void onBell();

    void onSizeChanged(int rows, int columns);
}
