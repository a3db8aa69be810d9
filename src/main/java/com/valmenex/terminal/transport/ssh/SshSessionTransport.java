/*
 * Runs an SSH command-execution session and reports its progress to a single
 * ExecTransportListener. A ShellHistoryLoader built in the constructor does the work; its
 * connection events pass through connectionListener into the overridden notify methods, which
 * forward them to the listener set by setListener. The command's responses go first to the
 * optional history callback and then start a history load, whose completion raises the metadata
 * notification. The OS type and history are read back from the session.
 */
package com.valmenex.terminal.transport.ssh;

import com.valmenex.terminal.session.core.type.SessionType;
import com.valmenex.terminal.transport.core.base.BaseSessionTransport;
import com.valmenex.terminal.transport.core.base.TransportLogger;
import com.valmenex.terminal.transport.core.listener.callback.ExecTransportListener;
import com.valmenex.terminal.transport.core.types.OsType;
import com.valmenex.terminal.transport.ssh.core.session.SshCredentials;
import com.valmenex.terminal.transport.ssh.events.ConnectionListener;
import com.valmenex.terminal.transport.ssh.history.ExecCommandTask;
import com.valmenex.terminal.transport.ssh.history.ShellHistoryLoader;
import timber.log.Timber;

import java.io.File;
import java.util.List;

public class SshSessionTransport extends BaseSessionTransport {
    private ShellHistoryLoader session;
    private ExecTransportListener listener;

    /**
     * Field initialisers run after the super call and before the rest of the constructor body, so
     * this listener exists when configure registers it.
     */
    private ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onConnected() {
            notifyOnConnected();
        }

        @Override
        public void onFail(Exception e) {
            notifyOnFail(e);
        }

        @Override
        public void onDisconnected() {
            notifyOnDisconnected();
        }
    };

    public SshSessionTransport(String hostname, int port, String username, String password,
                               String keyPath, String keyPass, String jumpHost, HostKeyStore hostKeyStore,
                               HostModelSource hostModelSource, SshCredentials sshCallback,
                               int keepAliveInterval, int keepAliveRetry, int connectionTimeout,
                               String determineOsCommand, ExecCommandTask.OnHistoryReadyListener otherCallback) {
        super(SessionType.Exec);

        this.session = new ShellHistoryLoader(hostname, port, username, password, keyPath, keyPass,
                jumpHost, hostKeyStore, hostModelSource, keepAliveInterval, keepAliveRetry, connectionTimeout);
        this.configure(sshCallback, determineOsCommand, otherCallback);
    }

    private void configure(SshCredentials interactiveCallback, String command,
                           ExecCommandTask.OnHistoryReadyListener onHistoryLoadedCallback) {
        session.setUserInfoCallback(interactiveCallback);

        // Responses reach the history callback only if one was given. obtainMetaData runs either
        // way, so the metadata notification does not depend on that callback.
        session.setCommand(command, responses -> {
            if (onHistoryLoadedCallback != null) {
                onHistoryLoadedCallback.onHistoryLoaded(responses);
            }

            obtainMetaData();
        });
        session.setConnectionListener(connectionListener);
    }


    private void obtainMetaData() {
        Timber.d("obtainMetaData() called");

        // The metadata notification is raised from loadHistory's completion callback, so it
        // follows the history load.
        session.loadHistory(() -> notifyOnMetaData());
    }

    @Override
    protected void notifyOnConnected() {
        // Each notify method checks for a null listener, so events that arrive before setListener
        // is called are dropped, not queued.
        if(listener != null) listener.onConnected();
    }

    @Override
    protected void notifyOnDisconnected() {
        if(listener != null) listener.onDisconnected();
    }

    protected void notifyOnMetaData() {
        if(listener != null) listener.onMetaData();
    }

    @Override
    protected void notifyOnFail(Exception e) {
        if(listener != null) listener.onFail(e);
    }

    public void setListener(ExecTransportListener listener) {
        this.listener = listener;
    }

    public void setKeyFile(File file) {
        this.session.setKnownHostsFile(file);
    }

    public void setOptions(boolean compression, boolean obtainOs) {
        // Passes the compression and OS-detection flags straight to the session.
        session.setFetchOptions(compression, obtainOs);
    }

    public OsType getOSType() {
        return session.getOsType();
    }

    public List<String> getHistoryCommands() {
        return session.getHistory();
    }

    @Override
    public void connect() throws Exception {
        session.connect();
    }

    @Override
    public void disconnect() throws Exception {
        session.disconnect2();
    }

    @Override
    public TransportLogger getLogger() {
        return session.getLogger();
    }

    @Override
    public boolean isConnected() {
        return this.session.isConnected2();
    }
}
