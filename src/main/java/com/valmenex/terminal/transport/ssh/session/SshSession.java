/*
 * Configures a JSch shell channel from stored settings in prepareChannel. Once the channel is
 * connected, it starts a daemon thread that decodes the output as UTF-8 for the data listener,
 * then starts history loading with a callback to the metadata listener. write sends typed bytes
 * straight to the channel's output stream. resize stores the size and, when the pty follows the
 * screen, also pushes it to the live channel. Terminal type, environment and pty options are read
 * only when a channel is prepared, so later changes affect only the next channel.
 */
package com.valmenex.terminal.transport.ssh.session;

import com.valmenex.terminal.transport.ssh.HostKeyStore;
import com.valmenex.terminal.transport.ssh.HostModelSource;
import com.valmenex.terminal.transport.ssh.auth.options.CompressionLevel;
import com.valmenex.terminal.transport.ssh.core.types.ChannelKind;
import com.valmenex.terminal.transport.ssh.history.ExecCommandTask;
import com.valmenex.terminal.transport.ssh.history.ShellHistoryLoader;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Map;

/**
 * Interactive shell over SSH: opens a shell channel (with a pseudo-terminal unless turned off),
 * passes what it prints to the data listener and writes typed bytes to it. Once the shell is up,
 * the remote OS, shell and history are read on exec channels and the metadata listener is told.
 */
public class SshSession extends ShellHistoryLoader {

    /**
     * Counted in chars, not bytes: each onData call carries up to 32768 decoded chars.
     */
    private static final int BUFFER_SIZE = 32 * 1024;

    private String terminalType;
    private Map<String, String> environment;
    private boolean usePty = true;
    private boolean useScreenSize = true;

    /**
     * 0 until the first resize. While rows or columns is 0, prepareChannel leaves the pty at the
     * server's default size.
     */
    private int rows;
    private int columns;
    private int width;
    private int height;

    private SessionDataListener dataListener;
    private ExecCommandTask.OnHistoryLoadedListener metadataListener;

    /**
     * volatile because prepareChannel writes it while resize may read it from another thread.
     * resize copies it to a local so that the null check and the use see the same channel.
     */
    private volatile ChannelShell channel;
    /**
     * Set in prepareChannel. Until then both streams are null, and write drops its input.
     */
    private InputStream input;
    private OutputStream output;

    public SshSession(String host, int port, String username, String password,
                      String publicKey, String passphrase, String privateKey,
                      HostKeyStore proxy, HostModelSource hostModelSource,
                      int serverAliveInterval, int serverAliveCountMax, int timeout,
                      String terminalType) {
        super(host, port, username, password, publicKey, passphrase, privateKey, proxy,
              hostModelSource, serverAliveInterval, serverAliveCountMax, timeout, ChannelKind.Shell);
        this.terminalType = terminalType;
    }

    public void setDataListener(SessionDataListener dataListener) {
        this.dataListener = dataListener;
    }

    public void setMetadataListener(ExecCommandTask.OnHistoryLoadedListener metadataListener) {
        this.metadataListener = metadataListener;
    }

    /**
     * Variables sent to the server before the shell starts; servers accept only those their
     * AcceptEnv allows.
     */
    public void setEnvironment(Map<String, String> environment) {
        this.environment = environment;
    }

    public void setCompression(boolean enabled) {
        setCompression(enabled ? CompressionLevel.Default : CompressionLevel.Disabled);
    }

    /**
     * @param usePty         request a pseudo-terminal for the shell
     * @param useScreenSize  give the pseudo-terminal the screen's size and follow its resizes;
     *                       otherwise it keeps the server's default size
     */
    public void setPtyOptions(boolean usePty, boolean useScreenSize) {
        this.usePty = usePty;
        this.useScreenSize = useScreenSize;
    }

    /**
     * The TERM name the next shell channel announces.
     */
    public void updateTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    @Override
    protected void prepareChannel(Channel channel, ChannelKind channelKind) throws IOException {
        ChannelShell shell = (ChannelShell) channel;
        shell.setPty(usePty);
        // A null terminal type leaves the channel's own default pty type.
        if (terminalType != null) {
            shell.setPtyType(terminalType);
        }
        // For example, resize(24, 80, 640, 480) made before preparing leads to setPtySize(80, 24,
        // 640, 480), with columns first.
        if (useScreenSize && rows > 0 && columns > 0) {
            shell.setPtySize(columns, rows, width, height);
        }
        if (environment != null) {
            for (Map.Entry<String, String> variable : environment.entrySet()) {
                shell.setEnv(variable.getKey(), variable.getValue());
            }
        }
        input = shell.getInputStream();
        output = shell.getOutputStream();
        // Assigned last, so a resize that sees a non-null channel finds its settings already
        // applied.
        this.channel = shell;
    }

    @Override
    protected void onChannelConnected(ChannelKind channelKind) {
        // A daemon thread, so a blocked read does not keep the JVM alive.
        Thread reader = new Thread(this::readOutput, "SSH shell reader");
        reader.setDaemon(true);
        reader.start();

        // History loading starts after the reader, so shell output keeps flowing while it loads.
        // The callback notifies the metadata listener only when one is set.
        loadHistory(() -> {
            if (metadataListener != null) {
                metadataListener.onHistoryLoaded();
            }
        });
    }

    /**
     * Runs until the shell ends; then the session is closed, which the status timer reports as a
     * disconnect.
     */
    private void readOutput() {
        char[] buffer = new char[BUFFER_SIZE];
        try {
            // InputStreamReader keeps partial UTF-8 sequences between reads, so a multi-byte
            // character split across packets still decodes correctly.
            Reader reader = new InputStreamReader(input, "UTF-8");
            int count;
            while ((count = reader.read(buffer, 0, buffer.length)) >= 0) {
                // A zero count is skipped. With no listener, the output is read and discarded.
                if (count > 0 && dataListener != null) {
                    dataListener.onData(buffer, count);
                }
            }
        } catch (IOException e) {
            // When beforeDisconnect has already closed the channel, the failed read is expected
            // and not reported. Only failures on a still-connected channel reach onStreamError.
            if (channel.isConnected() && dataListener != null) {
                dataListener.onStreamError(e);
            }
        }

        // Reached on end of stream and on error alike. session is the inherited JSch session field
        // and may be null.
        if (session != null) {
            session.disconnect();
        }
    }

    /**
     * @param rows    rows of the screen
     * @param columns columns of the screen
     * @param width   width of the screen in pixels
     * @param height  height of the screen in pixels
     */
    public void resize(int rows, int columns, int width, int height) {
        // Stored even when no channel is open, so prepareChannel uses the latest size for the next
        // shell.
        this.rows = rows;
        this.columns = columns;
        this.width = width;
        this.height = height;

        ChannelShell shell = channel;
        // Before the channel connects nothing is sent; the stored size covers that case.
        if (useScreenSize && shell != null && shell.isConnected()) {
            shell.setPtySize(columns, rows, width, height);
        }
    }

    public void write(byte[] data) {
        if (output == null) {
            return;
        }
        try {
            // Flushed at once, so each keystroke reaches the server without waiting for a buffer
            // to fill.
            output.write(data);
            output.flush();
        } catch (IOException e) {
            // Write failures are reported the same way as read failures, on the caller's thread.
            if (dataListener != null) {
                dataListener.onStreamError(e);
            }
        }
    }

    @Override
    protected void beforeDisconnect() {
        // Disconnecting the channel ends the reader's blocked read. The resulting error is not
        // reported, because the channel is no longer connected.
        if (channel != null) {
            channel.disconnect();
        }
    }
}
