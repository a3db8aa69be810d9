package com.valmenex.terminal.transport.ssh;

import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static org.junit.Assert.assertTrue;

import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.session.connection.events.listeners.ConnectionListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An SSH shell through TerminalSession: typed text reaches the shell, its output is parsed onto
 * the emulator's screen, and the shell's exit is reported to the session's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalSessionSshTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void shellOutputShowsOnTheEmulatorScreenAndExitIsReported() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            SshTransport transport = new SshTransport("127.0.0.1", server.port(), USER, PASSWORD, null, null,
                    null, null, null, new TestCredentials(true), 0, 1, 10, "xterm-256color");
            TerminalSession session = new TerminalSession(80, 24, 80, 24, transport);
            final AtomicBoolean disconnected = new AtomicBoolean();
            session.setListener(new ConnectionListener() {
                @Override public void onConnected() { }
                @Override public void onDisconnected() { disconnected.set(true); }
                @Override public void onError(Exception e) { }
                @Override public void onOutput() { }
                @Override public void onInput() { }
                @Override public void onTimeout() { }
            });
            session.setEncoding("UTF-8");
            session.connect();

            String screen = "";
            for (int i = 0; i < 40 && !screen.contains("hi-42"); i++) {
                if (i % 5 == 0) {
                    session.sendText("echo hi-$((6*7))\n");
                }
                Thread.sleep(100);
                screen = session.getEmulator().getBuffer().toString();
            }
            assertTrue(screen, screen.contains("hi-42"));

            session.sendText("exit\n");
            for (int i = 0; i < 100 && !disconnected.get(); i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(disconnected.get());
            session.disconnect();
        }
    }
}
