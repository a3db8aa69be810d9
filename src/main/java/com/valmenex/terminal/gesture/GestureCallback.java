/*
 * Callbacks for taps, double taps and long presses; single and long presses pass their MotionEvent
 * along.
 */
package com.valmenex.terminal.gesture;

import android.view.MotionEvent;

/**
 * Told about taps and long presses on the terminal.
 */
public interface GestureCallback {

    void onClick(MotionEvent event);

    void onDoubleClick();

    void onLongClick(MotionEvent event);
}
