/*
 * Adapts an SshSession to the terminal transport. The constructor builds the session and registers
 * the credentials and two listeners. From then on, session output and connection events flow back
 * through those listeners into the inherited notify methods. Keystrokes go the other way through
 * write, and resizes and terminal-type changes are pushed down to the session. The setters only
 * forward options to the session.
 */
package com.valmenex.terminal.transport.ssh;

import com.valmenex.terminal.transport.core.base.TerminalTransport;
import com.valmenex.terminal.transport.core.base.TransportLogger;
import com.valmenex.terminal.transport.core.types.OsType;
import com.valmenex.terminal.transport.core.types.TerminalSessionType;
import com.valmenex.terminal.transport.core.types.TransportType;
import com.valmenex.terminal.transport.ssh.core.session.SshCredentials;
import com.valmenex.terminal.transport.ssh.auth.options.CompressionLevel;
import com.valmenex.terminal.transport.ssh.events.ConnectionListener;
import com.valmenex.terminal.transport.ssh.session.SessionDataListener;
import com.valmenex.terminal.transport.ssh.session.SshSession;
import com.valmenex.terminal.util.log.ExceptionLogger;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.util.List;
import java.util.Map;

public final class SshTransport extends TerminalTransport {

    /**
     * Built once in the constructor; every call in this class goes through it.
     */
    private SshSession session;

    public SshTransport(String host, int port, String username, String password, String keyFilePath, String keyPassword,
                        String savedHostFilePath, HostKeyStore hostKeyStore, HostModelSource hostModelSource,
                        SshCredentials credentials,  int defaultTimeOutSec, int keepAliveSec, int readTimeOutSec, String terminalType) {
        // The base constructor runs first, then the field initializers that build dataListener and
        // sessionListener. Both therefore exist by the time configure registers them.
        super(TransportType.SSH);

        session = new SshSession(host, port, username, password, keyFilePath, keyPassword, savedHostFilePath, hostKeyStore, hostModelSource,
                defaultTimeOutSec, keepAliveSec, readTimeOutSec, terminalType);
        configure(credentials);
    }

    /**
     * Registers the credentials, the {@link ConnectionListener} and the {@link SessionDataListener}
     * for receiving all events from SSH session.
     * @param credentials user credentials
     */
    private void configure(SshCredentials credentials) {
        session.setUserInfoCallback(credentials);
        session.setConnectionListener(sessionListener);
        session.setDataListener(dataListener);
    }

    public void setOptions(CompressionLevel compressionLevel) {
        session.setCompression(compressionLevel);
    }

    public void setKeyFile(File keyFile) {
        session.setKnownHostsFile(keyFile);
    }

    public void setEnvironment(Map<String, String> environment) {
        session.setEnvironment(environment);
    }

    /**
     * This is the boolean overload of session.setCompression; setOptions uses the CompressionLevel
     * one.
     */
    public void setCompression(boolean value) {
        session.setCompression(value);
    }

    public void setPtyOptions(boolean usePTY, boolean useScreenSize) {
        session.setPtyOptions(usePTY, useScreenSize);
    }

    /**
     * Terminal output is passed straight through with its length. Both error callbacks are
     * reported as the same failure, so listeners cannot tell a session error from a stream error.
     */
    private SessionDataListener dataListener = new SessionDataListener() {

        @Override
        public void onData(char[] buffer, int len) {
            notifyOnData(buffer, len);
        }

        @Override
        public void onError(Exception e) {
            notifyOnFail(e);
        }

        @Override
        public void onStreamError(Exception e) {
            notifyOnFail(e);
        }
    };

    /**
     * Each connection event is re-raised unchanged through the base class's notify methods.
     */
    private ConnectionListener sessionListener = new ConnectionListener() {

        /**
         * When connection ready
         */
        @Override
        public void onConnected() {
            notifyOnConnected();
        }

        /**
         * When operation failed
         * @param e the failure cause
         */
        @Override
        public void onFail(Exception e) {
            notifyOnFail(e);
        }

        /**
         * When connection down
         */
        @Override
        public void onDisconnected() {
            notifyOnDisconnected();
        }
    };

    /**
     * The counter listener is registered before session.connect(), and the metadata listener only
     * after it returns. If connect throws, no metadata listener is ever set.
     */
    @Override
    public void connect() throws Exception {
        session.setDataCounterListener(mSessionDataCounterCallback);
        session.connect();
        session.setMetadataListener(() -> notifyOnMetadata());
    }

    @Override
    public void disconnect() throws Exception {
        // Delegates to the session's disconnect2; the listener set above reports the resulting
        // disconnect, if any.
        session.disconnect2();
    }

    @Override
    public List<String> getHistoryCommands() {
        return session.getHistory();
    }

    @Override
    public TransportLogger getLogger() {
        return session.getLogger();
    }

    @Override
    public OsType getOSType() {
        return session.getOsType();
    }

    @Override
    public boolean isConnected() {
        return session.isConnected2();
    }

    @Override
    protected void onTerminalSessionTypeUpdate(TerminalSessionType terminalSessionType) {
        // Only the terminal-type string of the new session type reaches the session.
        session.updateTerminalType(terminalSessionType.getTerminalType());
    }

    /**
     * Returns true if the session accepted the new size. On any exception it reports to the shared
     * ExceptionLogger handler, prints the trace and returns false instead of throwing.
     */
    @Override
    protected boolean resizeImpl(int w_cols, int h_rows, int wp_width, int hp_height) {
        try {
            session.resize(w_cols, h_rows, wp_width, hp_height);
            return true;

        } catch (Exception e) {
            ExceptionLogger.getInstance().getHandler().handleThrowable(e);
            ThrowableExtension.printStackTrace(e);

            return false;
        }
    }

    @Override
    public void write(byte[] data) {
        // Bytes go to the session as given; nothing here buffers or checks the connection state.
        session.write(data);
    }
}
