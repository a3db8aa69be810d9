/*
 * Dedicates an SSH session to one forwarding rule. The connectSession override turns the rule into
 * a JSch local or remote forward, or starts a local SOCKS5 listener. setRule must be called before
 * connecting, because connectSession reads the rule without a null check. For a dynamic rule, an
 * acceptor thread hands each client to its own thread. That thread handles the SOCKS5 handshake
 * and then joins the socket to a direct-tcpip channel. beforeDisconnect closes the listener, which
 * ends the acceptor.
 */
package com.valmenex.terminal.transport.ssh.portforwarding;

import com.valmenex.terminal.transport.ssh.core.session.SessionBase;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.DataInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

/**
 * SSH session that only carries one port forwarding rule while it is connected. A "Dynamic Rule"
 * listens on boundAddress:localPort as a SOCKS5 proxy whose connections leave from the server.
 */
public class PortForwardingSession extends SessionBase {

    /**
     * Set by setRule and read in connectSession. Changing it afterwards does not alter a forward
     * that is already set up.
     */
    private IPFRule rule;
    /**
     * Non-null only for a dynamic rule whose port was bound. beforeDisconnect closes it.
     */
    private ServerSocket socksServer;

    public PortForwardingSession(String host, int port, String username, String password,
                                 String publicKey, String passphrase, String privateKey,
                                 int serverAliveInterval, int serverAliveCountMax, int timeout) {
        super(host, port, username, password, publicKey, passphrase, privateKey, null, null,
              serverAliveInterval, serverAliveCountMax, timeout);
    }

    public void setRule(IPFRule rule) {
        this.rule = rule;
    }

    /**
     * A rule that cannot be set up (an unknown type, a port already in use) closes the session and
     * fails the connect.
     */
    @Override
    protected void connectSession(Session session) throws JSchException {
        try {
            switch (rule.getType()) {
                case "Local Rule":
                    // Mind the argument order. For a local rule the listening port is localPort
                    // and the target port is remotePort; for a remote rule the two swap.
                    session.setPortForwardingL(rule.getBoundAddress(), rule.getLocalPort(),
                                               rule.getHost(), rule.getRemotePort());
                    break;
                case "Remote Rule":
                    session.setPortForwardingR(rule.getBoundAddress(), rule.getRemotePort(),
                                               rule.getHost(), rule.getLocalPort());
                    break;
                case "Dynamic Rule":
                    startSocksServer(session);
                    break;
                default:
                    // An unknown type goes through the same catch below, so the session is
                    // disconnected before the exception propagates.
                    throw new JSchException("Unsupported port forwarding rule: " + rule.getType());
            }
        } catch (JSchException e) {
            // Without this, the SSH session would stay open with no forward on it.
            session.disconnect();
            throw e;
        }
    }

    private void startSocksServer(final Session session) throws JSchException {
        try {
            String address = rule.getBoundAddress();
            // A null, empty or "*" address leaves bindAddress null, which InetSocketAddress treats
            // as the wildcard address, so the proxy listens on all interfaces. Any other value is
            // resolved as a host name or literal, and one that cannot be resolved ends in the
            // IOException below.
            InetAddress bindAddress = address == null || address.isEmpty() || "*".equals(address)
                    ? null : InetAddress.getByName(address);
            socksServer = new ServerSocket();
            socksServer.bind(new InetSocketAddress(bindAddress, rule.getLocalPort()));
        } catch (IOException e) {
            // Turning the IOException into a JSchException routes it into connectSession's catch,
            // which disconnects the session.
            throw new JSchException("Dynamic port " + rule.getLocalPort() + " cannot be bound: " + e.getMessage());
        }

        // The lambda captures this local copy, so the acceptor keeps looping on the server it was
        // started with.
        final ServerSocket server = socksServer;
        Thread acceptor = new Thread(() -> {
            // When beforeDisconnect closes the socket, accept throws, isClosed turns true and the
            // loop ends. Other accept errors just retry.
            while (!server.isClosed()) {
                try {
                    final Socket client = server.accept();
                    new Thread(() -> serveSocksClient(session, client), "SOCKS client").start();
                } catch (IOException e) {
                    // Closed on disconnect
                }
            }
        }, "SOCKS server");
        // A daemon thread, so a blocked accept does not keep the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Answers a SOCKS5 greeting (no authentication) and CONNECT request, then joins the client to a
     * direct-tcpip channel to the requested address.
     */
    private void serveSocksClient(Session session, Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();

            // The version byte must be 5. The list of offered methods is skipped unread, its
            // length given by the next byte, because method 0 is answered whatever was offered.
            if (in.readUnsignedByte() != 5) {
                throw new IOException("Not a SOCKS5 client");
            }
            in.skipBytes(in.readUnsignedByte());
            out.write(new byte[]{5, 0});

            // Request header: the version byte is ignored, then comes the command, then a reserved
            // byte that is ignored, then the address type.
            in.readUnsignedByte();
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            String host;
            int addressType = in.readUnsignedByte();
            // Type 1 carries 4 address bytes and type 4 carries 16, and both become a numeric
            // address string. Type 3 is a length-prefixed name: for example, the byte 11 followed
            // by the 11 ASCII bytes of a host name.
            if (addressType == 1 || addressType == 4) {
                byte[] address = new byte[addressType == 1 ? 4 : 16];
                in.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            } else if (addressType == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, "US-ASCII");
            } else {
                throw new IOException("Unknown SOCKS address type " + addressType);
            }
            // The port is two bytes, high byte first; for example, 0x1F 0x90 gives 8080.
            int port = in.readUnsignedShort();

            // Only command 1 is served. Any other command gets an error reply, and the socket is
            // closed before any channel is opened.
            if (command != 1) {
                out.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                client.close();
                return;
            }

            // What the server sends waits until the client has had the reply.
            final CountDownLatch replied = new CountDownLatch(1);
            // The direct-tcpip channel reaches host:port as seen from the server. Its input is the
            // client's stream and its output is the latched wrapper below.
            Channel channel = session.getStreamForwarder(host, port);
            channel.setInputStream(in);
            channel.setOutputStream(new FilterOutputStream(out) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    // Each server-to-client write waits here until countDown runs after the
                    // success reply, so the client receives the reply before any payload.
                    try {
                        replied.await();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    out.write(b, off, len);
                }
            });
            try {
                // Waits up to 10000 ms for the server to open the channel. On failure, a failure
                // reply is sent and the client is closed.
                channel.connect(10000);
            } catch (JSchException e) {
                out.write(new byte[]{5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                client.close();
                return;
            }
            // This is the success reply, with the remaining address and port bytes all zero. flush
            // comes before countDown so the reply is on the wire before the latched server writes
            // are released.
            out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            out.flush();
            replied.countDown();
        } catch (IOException | JSchException e) {
            // Any protocol, I/O or channel error just closes the client, and nothing is reported.
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void beforeDisconnect() {
        // Closing the listener stops new SOCKS clients and ends the acceptor loop.
        if (socksServer != null) {
            try {
                socksServer.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void afterDisconnect() {
    }
}
