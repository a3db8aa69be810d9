/*
 * Runs TerminalSession over SshTransport against a TestSshServer on localhost, rooted in a
 * temporary folder and closed by try-with-resources. A listener records events, and await polls
 * them after idling the main looper. The first test covers a shell's whole life: connect, a typed
 * command run on screen, a resize reaching the server, and disconnect on exit; the second covers a
 * wrong password and a refused host key.
 */
package com.valmenex.terminal.session;

import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valmenex.terminal.session.connection.events.listeners.ConnectionListener;
import com.valmenex.terminal.transport.ssh.SshTransport;
import com.valmenex.terminal.transport.ssh.TestCredentials;
import com.valmenex.terminal.transport.ssh.TestSshServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TerminalSessionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The session's events as the app receives them, on the main looper.
     */
    private static class Events implements ConnectionListener {
        /**
         * A copy-on-write list lets await's conditions iterate it while events are still being
         * added.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();

        @Override public void onConnected() { seen.add("connected"); }
        @Override public void onDisconnected() { seen.add("disconnected"); }
        @Override public void onError(Exception e) { seen.add("error " + e.getMessage()); }
        @Override public void onOutput() { }
        @Override public void onInput() { }
        @Override public void onTimeout() { }
    }

    /**
     * Polls up to 100 times, idling the main looper and sleeping 100 ms between checks, which
     * gives a condition about ten seconds; the final check fails with what as its message.
     */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(what, condition.call());
    }

    @Test
    public void sshShellShowsTypedCommandOnScreenFollowsResizeAndReportsExit() throws Exception {
        try (final TestSshServer server = new TestSshServer(folder.getRoot())) {
            TestCredentials credentials = new TestCredentials(true);
            SshTransport transport = new SshTransport("127.0.0.1", server.port(), USER, PASSWORD, null, null, null,
                    null, null, credentials, 0, 1, 10, "vt100");
            final TerminalSession session = new TerminalSession(80, 24, 800, 600, transport);
            session.setEncoding("UTF-8");
            final Events events = new Events();
            session.setListener(events);

            assertTrue(session.connect());
            await("connected", () -> events.seen.contains("connected"));
            // The host key was accepted through the prompt callback.
            assertEquals(1, credentials.questions.size());

            session.sendText("echo hello-$((6*7))\n");
            // Waiting for "hello-42" rather than the typed text shows the shell ran the
            // arithmetic, since the echoed command line holds only "$((6*7))".
            await("screen shows the output", () -> session.getEmulator().getBuffer().toString().contains("hello-42"));

            // The server records sizes as columns x rows, so 30 rows and 100 columns arrive as
            // "100x30".
            session.resize2(30, 100, 1000, 750);
            await("window size " + server.windowSizes, () -> server.windowSizes.contains("100x30"));
            assertEquals(30, session.getEmulator().getRows());

            session.sendText("exit\n");
            await("disconnected " + events.seen, () -> events.seen.contains("disconnected"));
            assertFalse(session.isConnected());
            // Sent bytes are counted, so the typed commands leave a nonzero total.
            assertTrue(session.getTxBytes() > 0);
            session.disconnect();
        }
    }

    @Test
    public void wrongPasswordAndRejectedHostKeyReachTheListenerAndTheLog() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            TerminalSession session = new TerminalSession(80, 24, 800, 600, new SshTransport("127.0.0.1",
                    server.port(), USER, "wrong", null, null, null, null, null, new TestCredentials(true), 0, 1, 10, "vt100"));
            final Events events = new Events();
            session.setListener(events);
            session.connect();
            // The failed login reaches onError with a message starting "Auth cancel", and the same
            // text is written to the session log.
            await("auth error " + events.seen, () -> events.seen.stream().anyMatch(seen -> seen.startsWith("error Auth cancel")));
            assertTrue(session.getLogger().getLogText().contains("Auth cancel"));

            TestCredentials refusing = new TestCredentials(false);
            // A new session on the same server, this time with credentials that refuse the host
            // key.
            session = new TerminalSession(80, 24, 800, 600, new SshTransport("127.0.0.1",
                    server.port(), USER, PASSWORD, null, null, null, null, null, refusing, 0, 1, 10, "vt100"));
            final Events rejected = new Events();
            session.setListener(rejected);
            session.connect();
            // The refusal names the host in brackets followed by the port, and comes after exactly
            // one prompt.
            await("host key error " + rejected.seen, () -> rejected.seen.contains("error reject HostKey: [127.0.0.1]:" + server.port()));
            assertEquals(1, refusing.questions.size());
            assertFalse(session.isConnected());
        }
    }
}
