/*
 * Handles actions picked on host items. A single id is loaded through the hosts database adapter
 * and handed to the abstract onHostSelected hook. A chosen connection is either opened or left to
 * a session that is still connecting. A multi-pick disconnects each listed session and starts a
 * full sync. The connection and multi-pick paths both report to the ResultCallback. Session state
 * is read from the SessionManager singleton, so results depend on sessions opened elsewhere.
 */
package com.server.auditor.ssh.client.fragments.hostlist;

import android.content.Context;

import com.server.auditor.ssh.client.analytics.HostEventTracker;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.actions.ConnectionRepository;
import com.server.auditor.ssh.client.actions.RuleActionListener;
import com.server.auditor.ssh.client.utils.hosts.ConnectionHelper;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.valmenex.terminal.session.TerminalSession;

public abstract class HostActionHandler implements RuleActionListener {
    /**
     * Used here only as the argument for session-start event logging.
     */
    private final BaseHostsFragment fragment;

    private final ConnectionRepository connectionRepository;

    private final ConnectionHelper connectionHelper;

    private final ResultCallback callback;

    private HostsDBAdapter hostsDbAdapter;

    private Context context;

    public HostActionHandler(Context context,
                      ResultCallback callback,
                      ConnectionHelper connectionHelper,
                      ConnectionRepository connectionRepository,
                      HostsDBAdapter hostsDbAdapter, BaseHostsFragment fragment) {
        this.context = context;
        this.callback = callback;
        this.connectionHelper = connectionHelper;
        this.connectionRepository = connectionRepository;
        this.hostsDbAdapter = hostsDbAdapter;
        this.fragment = fragment;
    }

    /**
     * Scans the active connections tied to this host's id and returns the id of one whose terminal
     * session exists but is not yet connected. If several match, the last one in iteration order
     * wins. Null means no session for this host is pending.
     */
    private Long findActiveConnectionId(Host host) {
        Long result = null;
        for (ActiveConnection connection : SessionManager.getInstance().getActiveConnections()
                ) {
            if (connection.getHostId() != null && connection.getHostId()
                    .equals(host.getId())) {
                TerminalSession session = SessionManager.getInstance().getSession((int) connection.getId());
                if (session != null && !session.isConnected())
                    result = connection.getId();
            }


        }
        return result;
    }

    @Override
    public void onItemSelected(long hostId) {
        Host host = hostsDbAdapter.getApplicationModel(hostId);
        onHostSelected(hostId, host);
    }

    public abstract void onHostSelected(long hostId, Host host);

    public void disconnect(Connection connection) {
        connectionRepository.removeConnection(
                connection);
    }

    /**
     * A null connection means nothing was chosen, so the callback gets the host id back and
     * nothing is opened or logged. Otherwise the callback gets null and session-start events are
     * logged.
     */
    public void onConnectionSelected(final Connection connection, long hostId) {
        if (connection == null)
            callback.onResult(hostId);
        else {
            Long connectionId = null;
            // Only Host connections are checked for a pending session; other connection kinds
            // always go to openOrConnect.
            if (connection instanceof Host)
                connectionId = findActiveConnectionId((Host) connection);
            // While a session for the host is still connecting, it is left to its listener, which
            // opens the terminal once connected, instead of starting a second connection.
            if (connectionId == null)
                ConnectionLauncher.openOrConnect(context, connection);
            // Reporting and logging happen even when no new connection was launched because a
            // pending session was found.
            callback.onResult(null);
            HostEventTracker.logSessionStarted(fragment);
            HostEventTracker.logFirstHostConnected(hostId);
        }
    }

    /**
     * Ids equal to -1 are skipped, and each other id is narrowed to int and passed to
     * disconnectSession. The callback then gets null and a full sync starts once, even for an
     * empty array.
     */
    @Override
    public void onItemsSelected(final long[] hostIds) {
        for (long hostId : hostIds) {
            if (hostId != -1) {
                connectionHelper.disconnectSession((int) hostId);
            }
        }
        callback.onResult(null);
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
    }

    /**
     * Receives a host id when a host was picked without a connection, and null after a connection
     * was handled or sessions were disconnected.
     */
    public interface ResultCallback {
        void onResult(Long hostId);
    }
}
