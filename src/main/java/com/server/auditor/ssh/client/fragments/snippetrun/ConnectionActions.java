/*
 * Carries out connection actions for a list of terminal connections. It launches connections and
 * terminals through ConnectionLauncher, closes sessions through SessionManager, and passes open
 * and close notices on to the HostEventListener. Actions that change the set of sessions post a
 * ConnectionsChangedEvent on the EventBus afterwards so listeners can refresh; startSession and
 * the two forwarding methods post nothing.
 */
package com.server.auditor.ssh.client.fragments.snippetrun;

import android.content.Context;

import com.server.auditor.ssh.client.listeners.HostEventListener;
import com.server.auditor.ssh.client.actions.RuleActionListener;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.events.ConnectionsChangedEvent;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.utils.EventBus;

public class ConnectionActions implements RuleActionListener {

    private final Context context;
    private final HostEventListener callback;

    public ConnectionActions(Context context, HostEventListener callback) {
        this.context = context;
        this.callback = callback;
    }


    private void closeSession(long id) {
        SessionManager.getInstance().closeSession((int) id, true);
    }

    @Override
    public void onSessionClosed(long connectionId) {
        EventBus.getInstance().post(new ConnectionsChangedEvent());
    }

    /**
     * The change event is posted only after the launch call has returned.
     */
    public void connect(Connection connection) {
        ConnectionLauncher.connect(context, connection);
        EventBus.getInstance().post(new ConnectionsChangedEvent());
    }

    public void startSession(Connection connection, long connectionId) {
        ConnectionLauncher.startTerminal(context, (int) connectionId);
    }

    @Override
    public void closeSessions(long[] connectionIds) {
        for (long id : connectionIds) {
            closeSession(id);
        }
        EventBus.getInstance().post(new ConnectionsChangedEvent());
    }

    public void onConnectionClosed(Connection connection) {
        callback.onConnectionClosed(connection);
    }

    public void onConnectionOpened(Connection connection) {
        callback.onConnectionOpen(connection);
    }
}
