/*
 * A plain View that the terminal view keeps in step with its scrolling by calling refresh.
 */
package com.valmenex.terminal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view laid over the terminal that follows its scrolling; the terminal view asks it to redraw
 * after each scroll.
 */
public class TerminalScrollerView extends View {

    public TerminalScrollerView(Context context) {
        super(context);
    }

    public TerminalScrollerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refresh() {
        // postInvalidate rather than invalidate, so refresh may be called from any thread; the
        // redraw then happens on the UI thread.
        postInvalidate();
    }
}
