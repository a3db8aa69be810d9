/*
 * Drives TerminalView with synthetic touch events under Robolectric's native graphics mode, using
 * sessions whose NoOpTransport carries no traffic. One test writes output through OutputWriter
 * into the session's emulator and checks how far a downward drag scrolls back into the history.
 * The other checks that a pinch zoom still changes the font size after the view's session has been
 * cleared.
 */
package com.valmenex.terminal.view;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.valmenex.terminal.emulator.TerminalEmulator;
import com.valmenex.terminal.parser.OutputWriter;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.style.TerminalMetrics;
import com.valmenex.terminal.transport.core.NoOpTransport;
import com.valmenex.terminal.transport.core.types.TransportType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerminalViewTouchTest {

    @Test
    public void draggingDownScrollsBackIntoTheHistory() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final TerminalSession session = new TerminalSession(80, 5, 80, 5, new NoOpTransport(TransportType.SSH));
        final TerminalEmulator emulator = session.getEmulator();
        // Ten lines separated by CR LF, enough on this small session for the earlier ones to land
        // in the scrollback the drag reveals.
        new OutputWriter(emulator).write("1\r\n2\r\n3\r\n4\r\n5\r\n6\r\n7\r\n8\r\n9\r\n10");
        final TerminalView view = new TerminalView(activity);
        view.setTerminalSession(session);

        // Converts the metrics' character height to pixels with the display density, so the drag
        // distance can be given in rows.
        final float rowHeight = new TerminalMetrics().getCharHeight()
                * activity.getResources().getDisplayMetrics().density;
        final long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Drags 3.5 rows down within 50 ms; the assertion expects three whole rows of scroll, so
        // the half row is not counted.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10,
                10 + 3.5f * rowHeight, 0));

        // The expected offset is the scrollback size less the three rows dragged back.
        assertEquals(emulator.getScrollbackRows() - 3, emulator.getCursorOffset());
    }

    @Test
    public void aViewLeftWithoutASessionStillTakesAPinchZoom() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final TerminalView view = new TerminalView(activity);
        view.setDensityScreen(activity.getResources().getDisplayMetrics().density);
        final TerminalMetrics metrics = new TerminalMetrics();
        view.setTerminalSettings(metrics);
        view.setTerminalSession(new TerminalSession(80, 5, 80, 5, new NoOpTransport(TransportType.SSH)));
        // Attaching and then clearing a session leaves the view without one, the case this test
        // covers.
        view.setTerminalSession(null);
        final int size = metrics.getFontSize();

        view.setPinchIsEnabled(true);
        // A zoom factor of 2 is expected to raise the font size by one step, from size to size +
        // 1, not to double it.
        view.zoom(2f);

        assertEquals(size + 1, metrics.getFontSize());
    }
}
