package com.valmenex.terminal.transport.ssh;

import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jcraft.jsch.JSchException;
import com.valmenex.terminal.transport.core.listener.callback.TerminalTransportListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class SshTransportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static class Screen implements TerminalTransportListener {
        final StringBuffer text = new StringBuffer();
        final CountDownLatch disconnected = new CountDownLatch(1);

        @Override public void onConnected() { }
        @Override public void onDisconnected() { disconnected.countDown(); }
        @Override public void onFail(Exception e) { }
        @Override public void onData(char[] buffer, int length) { text.append(buffer, 0, length); }
        @Override public void onOutput() { }
        @Override public void onInput() { }
        @Override public void onTimeout() { }

        void await(String expected) throws InterruptedException {
            for (int i = 0; i < 100 && text.indexOf(expected) < 0; i++) {
                Thread.sleep(100);
            }
            assertTrue("no \"" + expected + "\" in: " + text, text.indexOf(expected) >= 0);
        }
    }

    private static SshTransport transport(TestSshServer server, String password, TestCredentials credentials) {
        return new SshTransport("127.0.0.1", server.port(), USER, password, null, null, null, null, null,
                credentials, 0, 1, 10, "xterm-256color");
    }

    @Test
    public void shellRunsTypedCommandFollowsResizeAndReportsExit() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            TestCredentials credentials = new TestCredentials(true);
            SshTransport transport = transport(server, PASSWORD, credentials);
            Screen screen = new Screen();
            transport.setOnTransportStateChangedListener(screen);
            final AtomicLong received = new AtomicLong();
            transport.connect((in, out) -> received.set(in));

            assertTrue(transport.isConnected());
            assertEquals(1, credentials.questions.size());

            transport.resize(30, 100, 800, 600);
            transport.write("echo hello-$((6*7))\n".getBytes("UTF-8"));
            screen.await("hello-42");
            for (int i = 0; i < 50 && !server.windowSizes.contains("100x30"); i++) {
                Thread.sleep(100);
            }
            assertTrue(server.windowSizes.toString(), server.windowSizes.contains("100x30"));
            assertEquals(30, transport.getHeight());

            transport.write("exit\n".getBytes("UTF-8"));
            assertTrue(screen.disconnected.await(10, TimeUnit.SECONDS));
            assertFalse(transport.isConnected());
            assertTrue(received.get() > 0);
        }
    }

    @Test
    public void wrongPasswordAndRejectedHostKeyFailTheConnect() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            try {
                transport(server, "wrong", new TestCredentials(true)).connect();
                fail();
            } catch (JSchException e) {
                assertEquals("Auth cancel", e.getMessage());
            }

            TestCredentials refusing = new TestCredentials(false);
            SshTransport transport = transport(server, PASSWORD, refusing);
            try {
                transport.connect();
                fail();
            } catch (JSchException e) {
                assertEquals("reject HostKey: 127.0.0.1", e.getMessage());
            }
            assertEquals(1, refusing.questions.size());
            assertFalse(transport.isConnected());
        }
    }
}
