/*
 * Receives changes in whether each selection handle is drawn mirrored, one call per handle.
 */
package com.valmenex.terminal.selection;

/**
 * Told when a selection handle is drawn mirrored because it would leave the view.
 */
public interface HandleDragListener {

    void onLeftHandleFlipped(boolean flipped);

    void onRightHandleFlipped(boolean flipped);
}
