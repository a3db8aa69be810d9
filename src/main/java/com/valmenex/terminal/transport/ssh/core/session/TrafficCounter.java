/*
 * Wraps the raw socket streams JSch uses so that every byte passing through them is added to one
 * of two running totals, one for each direction. JSch calls createSocket to open the TCP
 * connection, then getInputStream and getOutputStream on that socket. The two totals are
 * AtomicLongs because reads, writes and the getters polling them may run on different threads.
 */
package com.valmenex.terminal.transport.ssh.core.session;

import com.jcraft.jsch.SocketFactory;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Socket factory for JSch that counts the bytes a session reads from and writes to the network,
 * compressed and encrypted as they travel.
 */
class TrafficCounter implements SocketFactory {

    private final AtomicLong inBytes = new AtomicLong();
    private final AtomicLong outBytes = new AtomicLong();
    private final int connectTimeout;

    /**
     * @param connectTimeout milliseconds to wait for the connection, 0 for no limit
     */
    TrafficCounter(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = new Socket();
        // The Socket is created unconnected and then connected separately, which is what lets the
        // timeout apply to the TCP connect.
        socket.connect(new InetSocketAddress(host, port), connectTimeout);
        return socket;
    }

    @Override
    public InputStream getInputStream(Socket socket) throws IOException {
        return new FilterInputStream(socket.getInputStream()) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                // -1 marks the end of the stream and is not a byte, so it is not counted.
                if (b >= 0) {
                    inBytes.incrementAndGet();
                }
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                // n is -1 at the end of the stream and 0 when len is 0, so only positive counts
                // are added. FilterInputStream's single-argument read(byte[]) passes through this
                // method, so it is counted here too.
                if (n > 0) {
                    inBytes.addAndGet(n);
                }
                return n;
            }
        };
    }

    @Override
    public OutputStream getOutputStream(Socket socket) throws IOException {
        return new FilterOutputStream(socket.getOutputStream()) {
            @Override
            public void write(int b) throws IOException {
                out.write(b);
                // The byte is counted only after the write returns, so a write that throws adds
                // nothing.
                outBytes.incrementAndGet();
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // This writes straight to out rather than calling super.write. The
                // FilterOutputStream version would forward each byte through the overridden
                // write(int) and count every byte a second time.
                out.write(b, off, len);
                outBytes.addAndGet(len);
            }
        };
    }

    long getInDataCounter() {
        return inBytes.get();
    }

    long getOutDataCounter() {
        return outBytes.get();
    }
}
