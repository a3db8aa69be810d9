package com.valmenex.terminal.transport.ssh;

import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HttpProxyTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void pipe(final InputStream in, final OutputStream out) {
        new Thread(() -> {
            byte[] buffer = new byte[8192];
            int count;
            try {
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    out.flush();
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * An HTTP proxy that records each request's header lines and opens the CONNECT tunnel.
     */
    public static ServerSocket httpProxy(final List<String> requests) throws Exception {
        final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket client = proxy.accept()) {
                // The request head is ASCII, read byte by byte so nothing after it is consumed.
                InputStream in = client.getInputStream();
                StringBuilder head = new StringBuilder();
                while (!head.toString().endsWith("\r\n\r\n")) {
                    head.append((char) in.read());
                }
                requests.add(head.toString());
                String[] target = head.toString().split(" ")[1].split(":");
                try (Socket server = new Socket(target[0], Integer.parseInt(target[1]))) {
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                    pipe(server.getInputStream(), client.getOutputStream());
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        server.getOutputStream().write(buffer, 0, count);
                    }
                }
            } catch (Exception ignored) {
            }
        }).start();
        return proxy;
    }

    @Test
    public void shellGoesThroughHttpProxyWithCredentials() throws Exception {
        final List<String> requests = new CopyOnWriteArrayList<>();
        try (TestSshServer server = new TestSshServer(folder.getRoot());
             final ServerSocket proxy = httpProxy(requests)) {
            HostKeyStore proxySettings = new HostKeyStore() {
                @Override public String getType() { return "http"; }
                @Override public String getHost() { return "127.0.0.1"; }
                @Override public int getPort() { return proxy.getLocalPort(); }
                @Override public String getUsername() { return "proxyuser"; }
                @Override public String getPassword() { return "proxypass"; }
            };
            SshTransport transport = new SshTransport("127.0.0.1", server.port(), USER, PASSWORD, null, null, null,
                    proxySettings, null, new TestCredentials(true), 0, 1, 10, "vt100");
            String text = TestSshServer.echoThrough(transport, "proxied");

            assertTrue(text, text.contains("proxied-42"));
            assertEquals(1, requests.size());
            assertTrue(requests.get(0), requests.get(0).startsWith("CONNECT 127.0.0.1:" + server.port() + " HTTP/1."));
            // "proxyuser:proxypass" in Base64
            assertTrue(requests.get(0), requests.get(0).contains("Proxy-Authorization: Basic cHJveHl1c2VyOnByb3h5cGFzcw=="));
            transport.disconnect();
        }
    }
}
