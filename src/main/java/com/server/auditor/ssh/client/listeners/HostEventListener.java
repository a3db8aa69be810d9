/*
 * Callback interface through which the list screens hand a chosen connection or history entry up
 * to the main screen.
 */
package com.server.auditor.ssh.client.listeners;

import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * Told by the host, history and open-connection lists when the user edits, opens or reopens a
 * connection, so the main screen shows the matching editor or details.
 */
public interface HostEventListener {
    void onConnectionEdit(Connection connection);

    /**
     * Takes the history entry itself, which as a UsedHost also carries the time of that
     * connection.
     */
    void onUsedHostClicked(UsedHost usedHost);

    void onConnectionOpen(Connection connection);

    /** A session of the connection was closed; nothing to show by default. */
    default void onConnectionClosed(Connection connection) {
    }
}
