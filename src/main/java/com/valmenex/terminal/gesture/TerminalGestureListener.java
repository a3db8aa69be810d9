/*
 * Forwards Android GestureDetector events to a GestureCallback: a double tap, a confirmed single
 * tap and a long press each reach one callback method, and all three are dropped while no callback
 * is set. Scrolls, flings and the events within a double tap are consumed with no action, while
 * onDown and onSingleTapUp report that they were not handled.
 */
package com.valmenex.terminal.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class TerminalGestureListener implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
    private GestureCallback callback;

    private void notifyDoubleTap() {
        if (callback != null) {
            callback.onDoubleClick();
        }
    }

    private void notifyClick(MotionEvent event) {
        if (callback != null) {
            callback.onClick(event);
        }
    }

    private void notifyLongPress(MotionEvent event) {
        if (callback != null) {
            callback.onLongClick(event);
        }
    }

    public void setCallback(GestureCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        notifyDoubleTap();
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        notifyLongPress(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Confirmed taps arrive only once the detector has ruled out a second tap, so a double tap
     * does not also produce a click.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        notifyClick(e);
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
}
