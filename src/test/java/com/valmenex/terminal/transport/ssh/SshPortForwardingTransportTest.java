package com.valmenex.terminal.transport.ssh;

import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jcraft.jsch.JSchException;
import com.valmenex.terminal.session.BackgroundSession;
import com.valmenex.terminal.session.connection.events.listeners.ConnectionListener;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SshPortForwardingTransportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static IPFRule rule(final String type, final int localPort, final int remotePort) {
        return new IPFRule() {
            @Override public String getType() { return type; }
            @Override public String getBoundAddress() { return "127.0.0.1"; }
            @Override public int getLocalPort() { return localPort; }
            @Override public String getHost() { return "127.0.0.1"; }
            @Override public int getRemotePort() { return remotePort; }
        };
    }

    private static ServerSocket loopbackSocket() throws Exception {
        return new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = loopbackSocket()) {
            return socket.getLocalPort();
        }
    }

    /**
     * Records the connector's events, which arrive on the main looper.
     */
    private static class Events implements ConnectionListener {
        final List<String> seen = new CopyOnWriteArrayList<>();

        @Override public void onConnected() { seen.add("connected"); }
        @Override public void onDisconnected() { seen.add("disconnected"); }
        @Override public void onError(Exception e) { seen.add("error " + e.getMessage()); }
        @Override public void onOutput() { }
        @Override public void onInput() { }
        @Override public void onTimeout() { }

        void await(String event) throws InterruptedException {
            for (int i = 0; i < 100 && !seen.contains(event); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            assertTrue(seen.toString(), seen.contains(event));
        }
    }

    private SshPortForwardingTransport transport(TestSshServer server) {
        return new SshPortForwardingTransport("127.0.0.1", server.port(), USER, PASSWORD, null, null, null,
                new TestCredentials(true), 0, 1, 10);
    }

    /**
     * Echoes what each client sends, one after the other, until closed.
     */
    public static ServerSocket echoServer() throws Exception {
        final ServerSocket echo = loopbackSocket();
        new Thread(() -> {
            while (!echo.isClosed()) {
                try (Socket client = echo.accept()) {
                    InputStream in = client.getInputStream();
                    OutputStream out = client.getOutputStream();
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                } catch (Exception ignored) {
                }
            }
        }).start();
        return echo;
    }

    public static void assertEchoes(Socket socket) throws Exception {
        socket.getOutputStream().write("ping through ssh".getBytes(StandardCharsets.UTF_8));
        byte[] answer = new byte[16];
        new DataInputStream(socket.getInputStream()).readFully(answer);
        assertEquals("ping through ssh", new String(answer, StandardCharsets.UTF_8));
    }

    @Test
    public void localRuleCarriesBytesToEchoServer() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot());
             ServerSocket echo = echoServer()) {

            int localPort = freePort();
            SshPortForwardingTransport transport = transport(server);
            transport.setPortForwardingRule(rule("Local Rule", localPort, echo.getLocalPort()));
            BackgroundSession session = new BackgroundSession(transport);
            Events events = new Events();
            session.setListener(events);
            assertTrue(session.connect());
            events.await("connected");
            assertTrue(session.isConnected());

            try (Socket socket = new Socket("127.0.0.1", localPort)) {
                assertEchoes(socket);
            }

            session.disconnect();
            events.await("disconnected");
            assertFalse(session.isConnected());
        }
    }

    @Test
    public void remoteRuleListensOnTheServerAndComesBackHere() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot());
             ServerSocket echo = echoServer()) {
            int serverPort = freePort();
            SshPortForwardingTransport transport = transport(server);
            transport.setPortForwardingRule(rule("Remote Rule", echo.getLocalPort(), serverPort));
            transport.connect();

            try (Socket socket = new Socket("127.0.0.1", serverPort)) {
                assertEchoes(socket);
            }
            transport.disconnect();
        }
    }

    @Test
    public void dynamicRuleIsASocksProxyThroughTheServer() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot());
             ServerSocket echo = echoServer()) {
            int socksPort = freePort();
            SshPortForwardingTransport transport = transport(server);
            transport.setPortForwardingRule(rule("Dynamic Rule", socksPort, 0));
            transport.connect();

            Proxy socks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort));
            try (Socket socket = new Socket(socks)) {
                socket.connect(new InetSocketAddress("127.0.0.1", echo.getLocalPort()));
                assertEchoes(socket);
            }
            transport.disconnect();
        }
    }

    @Test
    public void missingRuleOrBusyPortFailsTheConnect() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot());
             ServerSocket busy = loopbackSocket()) {
            BackgroundSession session = new BackgroundSession(transport(server));
            Events events = new Events();
            session.setListener(events);
            session.connect();
            events.await("error Port Forwarding rule is null");

            SshPortForwardingTransport transport = transport(server);
            transport.setPortForwardingRule(rule("Local Rule", busy.getLocalPort(), 22));
            try {
                transport.connect();
                fail();
            } catch (JSchException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("cannot be bound"));
            }
            assertFalse(transport.isConnected());
        }
    }
}
