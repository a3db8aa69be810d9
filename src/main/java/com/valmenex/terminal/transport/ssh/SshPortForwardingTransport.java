/*
 * Runs an SSH port-forwarding session as a background transport by delegating to a
 * PortForwardingSession built in the constructor. The session's connection events are relayed
 * through connectionListener into this transport's own notifications. A forwarding rule must be
 * set with setPortForwardingRule, which also hands it to the session, before connect is called;
 * otherwise connect throws IllegalStateException.
 */
package com.valmenex.terminal.transport.ssh;

import com.valmenex.terminal.transport.core.base.BackgroundTransport;
import com.valmenex.terminal.transport.core.base.TransportLogger;
import com.valmenex.terminal.transport.ssh.core.session.SshCredentials;
import com.valmenex.terminal.transport.ssh.events.ConnectionListener;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.terminal.transport.ssh.portforwarding.PortForwardingSession;

import java.io.File;

public class SshPortForwardingTransport extends BackgroundTransport {
    private IPFRule portForwardingRule;
    private PortForwardingSession session;

    public IPFRule getPortForwardingRule() {
        return portForwardingRule;
    }

    public void setPortForwardingRule(IPFRule rule) {
        this.portForwardingRule = rule;
        // The rule is kept here for the check in connect and passed to the session at the same
        // moment, so the two always hold the same rule.
        this.session.setRule(this.portForwardingRule);
    }

    /**
     * Field initialisers run before the constructor body, so this listener already exists when
     * configure registers it.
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

    public SshPortForwardingTransport(String hostname, int port, String username, String password,
                               String keyPath, String keyPass, String jumpHost,
                               SshCredentials sshCallback, int keepAliveInterval, int keepAliveRetry,
                               int connectionTimeout) {
        this.session = new PortForwardingSession(hostname, port, username, password, keyPath, keyPass,
                jumpHost, keepAliveInterval, keepAliveRetry, connectionTimeout);
        // The credentials callback and the listener are registered at construction, before any
        // connect can happen.
        this.configure(sshCallback);
    }

    public void setKeyFile(File file) {
        this.session.setKnownHostsFile(file);
    }

    private void configure(SshCredentials interactiveCallback) {
        session.setUserInfoCallback(interactiveCallback);
        session.setConnectionListener(connectionListener);
    }

    @Override
    public void connect() throws Exception {
        if (portForwardingRule == null) {
            throw new IllegalStateException("Port Forwarding rule is null");
        }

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
