package com.valmenex.terminal.transport.ssh;

import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jcraft.jsch.JSchException;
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
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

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

    private static int freePort() throws Exception {
        try (ServerSocket socket = loopbackSocket()) {
            return socket.getLocalPort();
        }
    }

    private SshPortForwardingTransport transport(TestSshServer server) {
        return new SshPortForwardingTransport("127.0.0.1", server.port(), USER, PASSWORD, null, null, null,
                new TestCredentials(true), 0, 1, 10);
    }

    @Test
    public void localRuleCarriesBytesToEchoServer() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot());
             final ServerSocket echo = loopbackSocket()) {
            Thread echoThread = new Thread(() -> {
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
            });
            echoThread.start();

            int localPort = freePort();
            SshPortForwardingTransport transport = transport(server);
            transport.setPortForwardingRule(rule("Local Rule", localPort, echo.getLocalPort()));
            transport.connect();
            assertTrue(transport.isConnected());

            try (Socket socket = new Socket("127.0.0.1", localPort)) {
                socket.getOutputStream().write("ping through ssh".getBytes(StandardCharsets.UTF_8));
                byte[] answer = new byte[16];
                new DataInputStream(socket.getInputStream()).readFully(answer);
                assertEquals("ping through ssh", new String(answer, StandardCharsets.UTF_8));
            }

            transport.disconnect();
            assertFalse(transport.isConnected());
        }
    }

    @Test
    public void missingRuleOrBusyPortFailsTheConnect() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot());
             ServerSocket busy = loopbackSocket()) {
            try {
                transport(server).connect();
                fail();
            } catch (IllegalStateException e) {
                assertEquals("Port Forwarding rule is null", e.getMessage());
            }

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
