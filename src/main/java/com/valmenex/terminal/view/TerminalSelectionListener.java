/*
 * Callbacks from the terminal view to the surrounding UI. Most pass the view itself, so one
 * listener can serve several views. None returns a value, so the view never waits on an answer.
 * The listener is told about states it may need to mirror in its own controls, such as modes,
 * modifiers, size and memory exhaustion.
 */
package com.valmenex.terminal.view;

import android.view.MotionEvent;

import com.valmenex.terminal.TerminalKey;

import java.util.ArrayList;

/**
 * Told by the terminal view about what the screen around it shows: selection, links, modifiers,
 * size and font changes.
 */
public interface TerminalSelectionListener {

    void onCopyModeStarted(TerminalView view);

    void onPasteModeStarted(TerminalView view);

    void onSelectionChanged();

    void onSelectionCleared();

    void onEmptyClick(TerminalView view);

    void onLinkClick(TerminalView view, ArrayList<String> links, MotionEvent event);

    void onFontSizeChanged(TerminalView view);

    void onGestureModeChanged(TerminalView view, boolean isGesture);

    void onModifierChanged(TerminalView view, TerminalKey key, boolean state);

    void onSpecialKey(String key);

    void onResize(int rows, int columns, int viewRows, int viewColumns);

    void onStatusChanged();

    void onOutOfMemory();
}
