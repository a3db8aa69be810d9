/*
 * Runs TextSelectionController over a 20-by-5 session with a no-op local transport whose screen
 * holds three lines of text, and feeds it synthetic touches on a view laid out to the same cell
 * grid. Points are given in cell units from TerminalMetrics, at a cell's centre or two pixels
 * inside it, and results are read through copySelection's row count and copied text.
 */
package com.valmenex.terminal.selection;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.valmenex.terminal.parser.OutputWriter;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.style.TerminalMetrics;
import com.valmenex.terminal.transport.core.NoOpTransport;
import com.valmenex.terminal.transport.core.types.TransportType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Selection driven the way TerminalView drives it: metrics and session set, then its touches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextSelectionControllerTest {

    private TerminalSession session;
    private TerminalMetrics metrics;
    private TextSelectionController controller;
    private View view;
    private int cw;
    private int ch;

    @Before
    public void setUp() {
        session = new TerminalSession(20, 5, 20, 5, new NoOpTransport(TransportType.LOCAL));
        new OutputWriter(session.getEmulator()).write("hello world\r\nsecond line\r\nthird");
        metrics = new TerminalMetrics();
        cw = metrics.getCharWidth();
        ch = metrics.getCharHeight();
        view = new View(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 20 * cw, 5 * ch);

        controller = new TextSelectionController(RuntimeEnvironment.getApplication(),
                session.getEmulator().getRendererState(), null);
        // The callback does nothing, since the tests read only the controller's own state.
        controller.setCallback(new SelectionCallback() {
            @Override
            public void onSelectionCleared() {
            }

            @Override
            public void onSelectionScroll(int delta, boolean endTop) {
            }

            @Override
            public void setMenuVisible(boolean visible) {
            }
        });
        controller.setMetrics(metrics);
        controller.setEmulator(session);
    }

    private void touch(int action, float x, float y) {
        final long now = SystemClock.uptimeMillis();
        controller.onTouch(view, MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void touchOnTextSelectsAroundItOnOneRow() {
        touch(MotionEvent.ACTION_DOWN, 4 * cw + cw / 2f, ch / 2f);

        assertTrue(controller.getActionMode());
        final StringBuilder text = new StringBuilder();
        assertEquals(1, controller.copySelection(text));
        // Touching the 'o' at column 4 selects columns 1 to 6 of "hello world".
        assertEquals("ello w", text.toString());
    }

    @Test
    public void draggingTheEndHandleExtendsTheSelectionAcrossRows() {
        touch(MotionEvent.ACTION_DOWN, 4 * cw + cw / 2f, ch / 2f);
        // grab the right handle, just below the end point, and drag it to the third row
        final float grabX = 7 * cw + 2;
        final float grabY = ch + 2;
        touch(MotionEvent.ACTION_DOWN, grabX, grabY);
        // Moving three cells right and two rows down carries the end to row 2.
        touch(MotionEvent.ACTION_MOVE, grabX + 3 * cw, grabY + 2 * ch);

        final StringBuilder text = new StringBuilder();
        assertEquals(3, controller.copySelection(text));
        // Rows before the last are copied from their start column to the row's end, trailing
        // blanks kept, and joined by newlines.
        assertEquals("ello world         \nsecond line         \nthird", text.toString());
    }

    @Test
    public void anEndHandleDraggedLeftOfTheStartColumnOnALowerRowCopiesFromTheStart() {
        // Starts a selection around column 8, then grabs the end handle at column 11 just below
        // row 0 and drags it to column 3 of row 2.
        touch(MotionEvent.ACTION_DOWN, 8 * cw + cw / 2f, ch / 2f);
        touch(MotionEvent.ACTION_DOWN, 11 * cw + 2, ch + 2);
        touch(MotionEvent.ACTION_MOVE, 3 * cw + 2, 3 * ch + 2);

        final StringBuilder text = new StringBuilder();
        assertEquals(3, controller.copySelection(text));
        // Although column 3 is left of start column 5, the end is on a lower row, so copying runs
        // from column 5 of row 0 through "thi".
        assertEquals(" world         \nsecond line         \nthi", text.toString());
    }

    @Test
    public void touchOnBlankSpaceStartsPasteModeAtTheCursor() {
        touch(MotionEvent.ACTION_DOWN, 10 * cw, 4 * ch + ch / 2f);

        assertTrue(controller.getActionMode());
        // The touch lies on an empty row, so the handle goes to the cursor, which follows "third"
        // at column 5.
        assertEquals(5 * cw, controller.getHandleBounds(false).left);
    }
}
