/*
 * Thin wrapper that forwards connection removal to the SessionManager singleton.
 */
package com.server.auditor.ssh.client.actions;

import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionManager;

/**
 * The app's open connections, kept by the session manager under their session ids.
 */
public class ConnectionRepository {

    /** Closes the session of an open connection (its id is the session id). */
    public void removeConnection(Connection connection) {
        // The long id is cast to int, so only its low 32 bits reach closeSession.
        SessionManager.getInstance().closeSession((int) connection.getId(), true);
    }
}
