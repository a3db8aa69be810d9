/*
 * Implements the terminal transport over a commons-net TelnetClient. connect registers handlers
 * for the terminal type, suppress go-ahead and window size options, opens the connection, and
 * starts a thread that decodes server output in the given charset for the listeners. The connected
 * flag guards write, resize and disconnect. Its getAndSet makes disconnect run only once, whether
 * the reader thread or a caller gets there first. columns and rows are kept from resize, so the
 * window size option always reports the latest size.
 */
package com.valmenex.terminal.transport.telnet;

import com.valmenex.terminal.transport.core.base.TerminalTransport;
import com.valmenex.terminal.transport.core.base.TransportLogger;
import com.valmenex.terminal.transport.core.types.OsType;
import com.valmenex.terminal.transport.core.types.TerminalSessionType;
import com.valmenex.terminal.transport.core.types.TransportType;

import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;
import org.apache.commons.net.telnet.WindowSizeOptionHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Terminal transport over telnet (Apache commons-net's TelnetClient). The terminal type is the
 * session type's, and the window size (NAWS) the last one given to resize().
 */
public final class TelnetTransport extends TerminalTransport {

    /**
     * The telnet option code for window size negotiation. It is also the first element of every
     * window size subnegotiation.
     */
    private static final int NAWS = 31;

    private final String host;
    private final int port;
    private final String charset;
    private final TransportLogger logger = new TransportLogger();
    private final AtomicBoolean connected = new AtomicBoolean();
    private TelnetClient client;
    /**
     * volatile because resize may run on a different thread from the one that builds the
     * subnegotiation.
     */
    private volatile int columns;
    private volatile int rows;

    public TelnetTransport(String host, int port, String charset) {
        super(TransportType.TELNET);
        this.host = host;
        this.port = port;
        this.charset = charset;
    }

    /** The NAWS subnegotiation of the current size. */
    private int[] windowSize() {
        // Each dimension goes out as two bytes, high byte then low byte. For example, 300 columns
        // and 24 rows give {31, 1, 44, 0, 24}.
        return new int[] {NAWS, (columns >> 8) & 0xff, columns & 0xff, (rows >> 8) & 0xff, rows & 0xff};
    }

    @Override
    public void connect() throws Exception {
        String terminalType = getTerminalSessionType().getTerminalType();
        client = new TelnetClient(terminalType);
        // The four flags are commons-net's initlocal, initremote, acceptlocal and acceptremote.
        // The client offers and accepts sending its own terminal type, but not receiving the
        // server's.
        client.addOptionHandler(new TerminalTypeOptionHandler(terminalType, true, false, true, false));
        // Go-ahead suppression is offered and accepted in both directions.
        client.addOptionHandler(new SuppressGAOptionHandler(true, true, true, true));
        // The 0,0 size given here is never sent, because the override builds the subnegotiation
        // from the current columns and rows whenever the option is agreed.
        client.addOptionHandler(new WindowSizeOptionHandler(0, 0, true, false, true, false) {
            @Override
            public int[] startSubnegotiationLocal() {
                return windowSize();
            }
        });
        client.connect(host, port);
        // Set before the reader starts, so the reader's final disconnect call finds the flag true
        // and tears down once.
        connected.set(true);
        new Thread(this::readOutput).start();
        notifyOnConnected();
    }

    /** Passes what the server sends to the listeners until the connection closes. */
    private void readOutput() {
        char[] buffer = new char[8192];
        try {
            InputStreamReader reader = new InputStreamReader(client.getInputStream(), charset);
            int count;
            // read blocks until data arrives and returns -1 when the server closes the connection.
            while ((count = reader.read(buffer)) >= 0) {
                notifyOnData(buffer, count);
            }
        } catch (IOException e) {
            // A read error only ends the loop and is logged; it is not passed to notifyOnFail.
            logger.info(e.getMessage());
        }
        try {
            disconnect();
        } catch (IOException e) {
            logger.info(e.getMessage());
        }
    }

    @Override
    public void disconnect() throws IOException {
        // getAndSet lets only the first caller disconnect and notify, so a reader's call after a
        // user disconnect does nothing.
        if (connected.getAndSet(false)) {
            client.disconnect();
            notifyOnDisconnected();
        }
    }

    @Override
    public boolean isConnected() {
        return connected.get();
    }

    @Override
    public List<String> getHistoryCommands() {
        // Nothing is queried over telnet: the history is always empty and the OS is always
        // Unknown.
        return new ArrayList<>();
    }

    @Override
    public OsType getOSType() {
        return OsType.Unknown;
    }

    @Override
    public TransportLogger getLogger() {
        return logger;
    }

    /**
     * The terminal type is read only in connect, so a change here takes effect only at the next
     * connect.
     */
    @Override
    protected void onTerminalSessionTypeUpdate(TerminalSessionType sessionType) {
    }

    @Override
    protected boolean resizeImpl(int height, int width, int pixelWidth, int pixelHeight) {
        // height is taken as rows and width as columns. Both are stored even while disconnected,
        // so the next negotiation reports them.
        columns = width;
        rows = height;
        // Sent only after the server has agreed to the local window size option. Before that, the
        // override in connect supplies the size during negotiation.
        if (connected.get() && client.getLocalOptionState(NAWS)) {
            try {
                client.sendSubnegotiation(windowSize());
            } catch (IOException e) {
                notifyOnFail(e);
            }
        }
        // Returns true whether or not anything was sent.
        return true;
    }

    @Override
    public void write(byte[] bytes) {
        // Bytes written while disconnected are dropped, and write failures go to notifyOnFail.
        if (connected.get()) {
            try {
                client.getOutputStream().write(bytes);
                client.getOutputStream().flush();
            } catch (IOException e) {
                notifyOnFail(e);
            }
        }
    }
}
