/*
 * Callback passed to SessionManager.startSession; onClosed comes after the session has already
 * been removed from the manager.
 */
package com.server.auditor.ssh.client.session;

import com.valmenex.terminal.connection.base.AbstractConnector;

/**
 * Told by the session manager about one session it started: connected, closed, and each time the
 * user interacts with it.
 */
public interface SessionListener {

    void updateInteractionDate(int historyId);

    void onConnected(AbstractConnector connector);

    void onClosed(AbstractConnector connector);
}
