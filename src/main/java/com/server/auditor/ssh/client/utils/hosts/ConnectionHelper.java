/*
 * Closes a session chosen by its id through the shared SessionManager instance; the class holds no
 * state.
 */
package com.server.auditor.ssh.client.utils.hosts;

import com.server.auditor.ssh.client.session.SessionManager;

/**
 * Ends sessions picked by their ids; the lists of open connections refresh.
 */
public class ConnectionHelper {

    public void disconnectSession(int sessionId) {
        SessionManager.getInstance().closeSession(sessionId, true);
    }
}
