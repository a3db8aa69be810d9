/*
 * Handles touch on the terminal: two or more pointers always go to pinch zoom, and single-pointer
 * moves become scroll steps or, while selection is enabled, swipe cursor keys. The down event only
 * records the reference point and is not consumed, so the view still sees taps and long presses.
 * Both move paths measure from lastX and lastY and advance them only by what they have acted on.
 */
package com.valmenex.terminal.input;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.valmenex.terminal.gesture.TerminalInputListener;
import com.valmenex.terminal.view.TerminalSelectionListener;

/**
 * Turns drags on the terminal into scrolling, or, in gesture mode, swipes into cursor keys, and
 * two-finger pinches into zoom. Taps and long presses are left to the view.
 */
public class TerminalTouchListener implements View.OnTouchListener {

    private static final float SWIPE_DP = 16f;
    private static final float PINCH_STEP = 0.1f;
    private static final int TICK_MILLIS = 50;

    private final TerminalInputListener input;
    private TerminalSelectionListener listener;
    private final float swipeDistance;
    private final float rowHeight;

    private boolean selectionEnabled;
    private boolean scrollEnabled = true;
    private boolean longPressGranted = true;
    /**
     * Multiplied by TICK_MILLIS: the default 1 allows a cursor key every 50 ms, and 3 allows one
     * every 150 ms.
     */
    private int swipeTimerTick = 1;

    private float lastX;
    private float lastY;
    private long lastMoveTime;
    private float pinchSpacing;

    public TerminalTouchListener(TerminalInputListener input, Context context,
                                 TerminalSelectionListener listener, float density, float rowHeight) {
        this.input = input;
        this.listener = listener;
        this.rowHeight = rowHeight;
        // A swipe must cover at least one row and at least 16 dp: at density 2 with 40 px rows the
        // distance is 40 px, and with 20 px rows it is 32 px.
        this.swipeDistance = Math.max(rowHeight, SWIPE_DP * density);
    }

    private static float spacing(MotionEvent event) {
        final float dx = event.getX(0) - event.getX(1);
        final float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            return pinch(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // Zero makes the time check in swipe pass at once, so the first key of a new
                // gesture is not delayed.
                lastMoveTime = 0;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (selectionEnabled) {
                    return swipe(event);
                }
                if (scrollEnabled && rowHeight > 0) {
                    // The cast truncates toward zero: with 20 px rows a 45 px drag gives 2 rows,
                    // and lastY advances 40 px so the 5 px left over count toward the next row.
                    final int rows = (int) ((event.getY() - lastY) / rowHeight);
                    if (rows != 0) {
                        // dragging down brings older output into view
                        input.scrollBy(-rows, false);
                        lastY += rows * rowHeight;
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    private boolean pinch(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            pinchSpacing = spacing(event);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && pinchSpacing > 0) {
            final float scale = spacing(event) / pinchSpacing;
            if (Math.abs(scale - 1f) >= PINCH_STEP) {
                input.zoom(scale);
                // The base is reset after each zoom, so factors are relative to the last zoom: a
                // spacing going from 200 px to 225 px sends 1.125, and 225 becomes the new base.
                pinchSpacing = spacing(event);
            }
        }
        return true;
    }

    /** One cursor key per swipe distance covered, no faster than one per tick interval. */
    private boolean swipe(MotionEvent event) {
        final float dx = event.getX() - lastX;
        final float dy = event.getY() - lastY;
        // This needs both a full swipe distance along the longer axis and the tick interval since
        // the last key; otherwise the event is left unconsumed.
        if (Math.max(Math.abs(dx), Math.abs(dy)) < swipeDistance
                || event.getEventTime() - lastMoveTime < (long) swipeTimerTick * TICK_MILLIS) {
            return false;
        }
        final String key;
        // Ties go horizontal, so an exact diagonal sends Right or Left.
        if (Math.abs(dx) >= Math.abs(dy)) {
            if (dx > 0) {
                input.moveRight();
                key = "Right";
            } else {
                input.moveLeft();
                key = "Left";
            }
        } else if (dy > 0) {
            input.moveDown();
            key = "Down";
        } else {
            input.moveUp();
            key = "Up";
        }
        if (listener != null) {
            listener.onSpecialKey(key);
        }
        // Moving the reference point here means each further key needs another full swipe
        // distance.
        lastX = event.getX();
        lastY = event.getY();
        lastMoveTime = event.getEventTime();
        return true;
    }

    /** Whether a long press may start a text selection. */
    public boolean isSelectionEnabled() {
        // Both flags are needed, so setLongPressGranted(false) blocks selection even while
        // selection is enabled.
        return selectionEnabled && longPressGranted;
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    public void setLongPressGranted(boolean longPressGranted) {
        this.longPressGranted = longPressGranted;
    }

    /** Least time between two cursor keys from one swipe, in 50 ms steps. */
    public void setSwipeTimerTick(int tick) {
        this.swipeTimerTick = tick;
    }

    public void setListener(TerminalSelectionListener listener) {
        this.listener = listener;
    }
}
