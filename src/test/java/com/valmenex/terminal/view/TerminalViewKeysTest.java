/*
 * Drives a TerminalView wired to a TerminalSession over a transport that records the bytes written
 * and plays host output. setUp waits until the session's writer thread forwards text and then
 * clears the record. Each test presses keys through press() and compares the bytes that reach the
 * transport, before and after host output or the emulation type changes how keys are encoded.
 */
package com.valmenex.terminal.view;

import android.app.Activity;
import android.view.KeyEvent;

import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.transport.core.NoOpTransport;
import com.valmenex.terminal.transport.core.types.TerminalSessionType;
import com.valmenex.terminal.transport.core.types.TransportType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Keys pressed on the terminal view reach the transport as the host expects them, following
 * the cursor mode the host's output sets and the session's emulation.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalViewKeysTest {

    /** A connected transport that records what is written and plays host output. */
    private static class RecordingTransport extends NoOpTransport {
        private final ByteArrayOutputStream written = new ByteArrayOutputStream();
        /**
         * Volatile because isConnected is read from the session's threads, not only the test
         * thread.
         */
        private volatile boolean connected;

        RecordingTransport() {
            super(TransportType.SSH);
        }

        @Override
        public void connect() {
            connected = true;
            notifyOnConnected();
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        /**
         * Synchronized with take() so a drain never splits a write. take() then resets the buffer,
         * so each press sees only its own bytes.
         */
        @Override
        public synchronized void write(byte[] bytes) {
            written.write(bytes, 0, bytes.length);
        }

        synchronized String take() {
            final String text = new String(written.toByteArray(), StandardCharsets.UTF_8);
            written.reset();
            return text;
        }

        void host(String output) {
            notifyOnData(output.toCharArray(), output.length());
        }
    }

    private RecordingTransport transport;
    private TerminalSession session;
    private TerminalView view;

    @Before
    public void setUp() throws Exception {
        transport = new RecordingTransport();
        session = new TerminalSession(80, 24, 80, 24, transport);
        session.connect();
        // the writer thread starts on connect; wait until it passes text on
        for (int i = 0; i < 100 && transport.take().isEmpty(); i++) {
            session.sendText(".");
            Thread.sleep(20);
        }
        // Further dots may still be queued after the first arrives. Waiting and then draining
        // keeps them out of the first key press.
        Thread.sleep(50);
        transport.take();

        view = new TerminalView(Robolectric.buildActivity(Activity.class).setup().get());
        view.setTerminalSession(session);
    }

    @After
    public void tearDown() throws Exception {
        session.disconnect();
    }

    private String press(int keyCode) throws InterruptedException {
        return press(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private String press(KeyEvent event) throws InterruptedException {
        // onKey is called directly, so the view needs no focus or window.
        view.onKey(view, event.getKeyCode(), event);
        String sent = "";
        // Polls for up to about 2 s. If nothing is sent the result is "", and the assertion then
        // fails on an empty string.
        for (int i = 0; i < 100 && sent.isEmpty(); i++) {
            Thread.sleep(20);
            sent = transport.take();
        }
        return sent;
    }

    @Test
    public void cursorKeysFollowTheHostsCursorMode() throws Exception {
        assertEquals("\033[A", press(KeyEvent.KEYCODE_DPAD_UP));

        // ESC [ ?1 h is the VT100 DECCKM sequence that switches cursor keys to application mode.
        // The emulator parses it on another thread, so the test polls for the flag.
        transport.host("\033[?1h");
        for (int i = 0; i < 100 && !session.getEmulator().isControlCursorViaCsi(); i++) {
            Thread.sleep(20);
        }
        assertTrue(session.getEmulator().isControlCursorViaCsi());

        // In application mode, Up is sent as ESC O A instead of ESC [ A.
        assertEquals("\033OA", press(KeyEvent.KEYCODE_DPAD_UP));
    }

    @Test
    public void functionKeysFollowTheEmulation() throws Exception {
        assertEquals("\033OT", press(KeyEvent.KEYCODE_F5));

        // The emulation is read again on the next key press, so F5 changes from ESC O T to ESC [
        // 15 ~ without reconnecting.
        transport.setTerminalSessionType(TerminalSessionType.XTERM);
        assertEquals("\033[15~", press(KeyEvent.KEYCODE_F5));
    }

    @Test
    public void lettersAreSentAndCtrlMakesThemControlCharacters() throws Exception {
        assertEquals("c", press(KeyEvent.KEYCODE_C));

        // The meta state holds Ctrl, and Ctrl turns 'c' (0x63) into 0x63 & 0x1F = 0x03.
        assertEquals("\003", press(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0,
                KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON)));
    }

    @Test
    public void enterSendsCarriageReturn() throws Exception {
        assertEquals("\r", press(KeyEvent.KEYCODE_ENTER));
    }
}
