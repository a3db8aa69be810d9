/*
 * Contract between row views and list screens: a position is a row index in the screen's list, and
 * the callback lets the screen animate the tapped row's selection.
 */
package com.server.auditor.ssh.client.fragments.hostlist;

/**
 * What a list screen does with taps on its rows: a tap, a long press and a tap on the row's check
 * area. The callback plays the row's selection flip. Lists without selection leave the long press
 * and the check tap unhandled.
 */
public interface ItemActionListener {

    void onClick(int position, AnimationCallback callback);

    /**
     * True when the long press was handled.
     */
    default boolean onLongClick(int position, AnimationCallback callback) {
        return false;
    }

    /**
     * True when the tap changed the selection.
     */
    default boolean onCheckClick(int position, AnimationCallback callback) {
        return false;
    }
}
