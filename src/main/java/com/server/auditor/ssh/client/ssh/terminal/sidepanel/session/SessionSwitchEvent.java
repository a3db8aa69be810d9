/*
 * An immutable event: the connection is fixed when the event is built and read back with
 * getConnection.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel.session;

import com.server.auditor.ssh.client.models.ActiveConnection;

/**
 * Posted on the event bus when the terminal screen shows another session.
 */
public class SessionSwitchEvent {
    private final ActiveConnection connection;

    public SessionSwitchEvent(ActiveConnection connection) {
        this.connection = connection;
    }

    public ActiveConnection getConnection() {
        return connection;
    }
}
