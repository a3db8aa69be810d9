/*
 * Opens terminal sessions for connections and reacts when they connect. Every connect variant
 * funnels into prepareAndConnect, which applies group protocol setup and fills default ports. It
 * then wraps the connection in an ActiveConnection and starts the session through SessionManager
 * with a ConnectionSessionListener. On connect, that listener updates the host row, may send a
 * startup snippet and opens TerminalActivity. setupPortForwarding is a separate path that parses a
 * port list and runs knocks against a host.
 */
package com.server.auditor.ssh.client.ssh;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.valmenex.terminal.completion.TerminalOpenEvent;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.connection.base.AbstractConnector;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.history.HistorySyncEvent;
import com.server.auditor.ssh.client.knock.Knocker;
import com.server.auditor.ssh.client.knock.PingForward;
import com.server.auditor.ssh.client.knock.PortForward;
import com.server.auditor.ssh.client.knock.TcpForward;
import com.server.auditor.ssh.client.knock.UdpForward;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.session.SessionListener;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.service.SessionServiceInfo;
import com.server.auditor.ssh.client.ssh.config.TerminalSettings;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.TimeUtils;
import com.server.auditor.ssh.client.utils.hosts.ConnectionTypeResolver;
import com.server.auditor.ssh.client.utils.hosts.HostConfigurator;
import com.server.auditor.ssh.client.utils.hosts.TelnetHostPreparer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class ConnectionLauncher {
    /**
     * Gets the history id SessionManager assigns to the connection, then reads the connection
     * stored under that id. That stored connection, not the argument, is what the settings,
     * listener and session are built from. The id is returned to the caller.
     */
    private static int openSession(Context context, Connection connection, boolean newSession, boolean showTerminal) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int historyId = SessionManager.getInstance().getHistoryId(connection);
        Connection currentConnection = SessionManager.getInstance().getConnection(historyId);
        TerminalSettings termSettings = new TerminalSettings(PreferenceManager.getDefaultSharedPreferences(context), context.getResources().getAssets(), currentConnection, metrics.scaledDensity);
        ConnectionSessionListener listener = new ConnectionSessionListener(context, currentConnection, historyId, showTerminal);
        SessionManager.getInstance().startSession(currentConnection, termSettings, historyId, listener, true, newSession);

        if (currentConnection != null && currentConnection.getSshProperties() != null && currentConnection.getSshProperties().getStartupSnippet() != null) {
            currentConnection.getSshProperties().getStartupSnippet();
            // Registering a fresh service info only when a startup snippet is set gives
            // setSessionId a record to update later.
            SessionServiceInfo sessionServiceInfo = new SessionServiceInfo();
            sessionServiceInfo.setHistoryId(historyId);
            SessionManager.getInstance().setServiceInfo(historyId, sessionServiceInfo);
        }

        return historyId;
    }

    /**
     * For an SSH host whose SSH settings id has a non-empty chain, returns the chain's first host.
     * A null host, a non-SSH host or a missing or empty chain comes back unchanged.
     */
    private static Host resolveChainHost(Host connection) {
        if (connection != null && connection.getType() == ConnectionType.ssh) {
            ChainingHost chainingHost = AppComponent.getInstance().getChainHostRepository()
                    .getChainHostAppModelByConfigId(connection.getSafeSshProperties().getDbId());
            if (chainingHost != null && chainingHost.getHostList().size() > 0) {
                connection = chainingHost.getHostList().get(0);
            }
        }

        return connection;
    }

    public static void startTerminal(Context context, int historyId) {
        Intent terminalIntent = new Intent(context, TerminalActivity.class);
        // CLEAR_TOP with SINGLE_TOP means an existing TerminalActivity in the task is reused and
        // the activities above it are cleared, so no second instance is stacked.
        terminalIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();
        terminalIntent.putExtra("parameter_history", historyId).putExtras(bundle);
        context.startActivity(terminalIntent);
    }

    public static void connect(Context context, Connection connection) {
        prepareAndConnect(context, connection, true, null, true);
    }

    public static void connectHeadless(Context context, Connection connection) {
        // showTerminal is false, so no TerminalActivity opens even after a successful connect.
        prepareAndConnect(context, connection, false, null, false);
    }

    /**
     * Accepts comma-separated entries of the form port or port:type. Whitespace is trimmed, and
     * the type TCP, UDP or P is matched case-insensitively. Knocks run in list order against the
     * resolved host's address.
     */
    public static void setupPortForwarding(Host host, String portsString, Knocker.KnockListener listener) {
        // A chained SSH host is knocked at its first hop. The host must not be null, because
        // getHost is called on the result.
        host = resolveChainHost(host);
        Knocker knocker = new Knocker(host.getHost());

        List<PortForward> tempList = new ArrayList<>();
        String[] portsAndTypes = portsString.split(",");
        for (String portAndType : portsAndTypes) {
            String[] section = portAndType.split(":");
            // Example: "22, 53:udp ,7:P" yields TcpForward(22), UdpForward(53) and PingForward(7).
            // A non-numeric port makes parseInt throw NumberFormatException.
            if (section.length > 0) {
                int port = Integer.parseInt(section[0].trim());
                if (section.length == 2) {
                    String type = section[1].trim();
                    if (type.equalsIgnoreCase("TCP")) {
                        tempList.add(new TcpForward(port));
                    } else if (type.equalsIgnoreCase("UDP")) {
                        tempList.add(new UdpForward(port));
                    } else if (type.equalsIgnoreCase("P")) {
                        tempList.add(new PingForward(port));
                    } else {
                        // Any other type ends the whole call, so no knocks run, not even for
                        // entries already parsed.
                        return;
                    }
                } else {
                    tempList.add(new TcpForward(port));
                }
            }
        }

        PortForward[] forwards = new PortForward[tempList.size()];
        knocker.runKnocks(listener, tempList.toArray(forwards));
    }

    /**
     * Only a Host with a group is changed. The group's database id picks SSH, Telnet or both, and
     * the matching preparer runs on the host in place. Any other protocol value changes nothing.
     */
    private static void applyGroupProtocol(Connection connection) {
        if (connection instanceof Host) {
            if (((Host) connection).getGroup() != null) {
                ConnectionType protocol = ConnectionTypeResolver.resolve(((Host) connection).getGroup().getIdInDatabase());
                switch (protocol) {
                    case ssh:
                        HostConfigurator.configure((Host) connection);
                        break;
                    case telnet:
                        TelnetHostPreparer.prepare((Host) connection);
                        break;
                    case both_ssh_telnet:
                        HostConfigurator.configure((Host) connection);
                        TelnetHostPreparer.prepare((Host) connection);
                        break;
                }
            }
        }
    }

    /**
     * The connection must be non-null. Group setup runs before the port defaults, so a port left
     * null or zero becomes 22 for SSH or 23 for Telnet. Example: an SSH port of 0 becomes 22.
     */
    private static void prepareAndConnect(Context context, Connection connection, boolean newSession, ConnectionCallback callback, boolean showTerminal) {
        applyGroupProtocol(connection);
        if (connection.getSshProperties() != null) {
            if (connection.getSshProperties().getPort() == null || connection.getSshProperties().getPort() == 0) {
                connection.getSshProperties().setPort(22);
            }
        }
        if (connection.getTelnetProperties() != null) {
            if (connection.getTelnetProperties().getPort() == null || connection.getTelnetProperties().getPort() == 0) {
                connection.getTelnetProperties().setPort(23);
            }
        }
        connectAndNotify(context, new ActiveConnection(connection), newSession, callback, showTerminal);
    }

    /**
     * The callback, if present, receives the id returned by openSession. This is separate from the
     * listener's onConnected.
     */
    private static int connectAndNotify(Context context, Connection connection, boolean newSession, ConnectionCallback callback, boolean showTerminal) {
        int openedHistoryId = openSession(context, connection, newSession, showTerminal);
        if (callback != null) {
            callback.onConnected(openedHistoryId);
        }
        return openedHistoryId;
    }

    public static void connectDefault(Context context, Connection connection) {
        // Does not force a new session. The terminal opens on connect if the connection's own
        // setting allows it.
        prepareAndConnect(context, connection, false, null, true);
    }

    public static void connectInBackground(Context context, Connection connection, ConnectionCallback callback) {
        // The callback gets the history id, and showTerminal false keeps TerminalActivity closed.
        prepareAndConnect(context, connection, false, callback, false);
    }

    public static void connectSilently(Context context, Connection connection, ConnectionCallback callback) {
        // Same as connectInBackground except that showTerminal is true, so the terminal may open
        // on connect.
        prepareAndConnect(context, connection, false, callback, true);
    }

    /**
     * Reuses a session when an active connection's host id equals this connection's id. The first
     * match opens the terminal using the active connection's id cast to int. Only when nothing
     * matches does connectDefault start a new connection. A null host id never matches.
     */
    public static void openOrConnect(Context context, Connection connection) {
        boolean shouldOpenSession = true;
        List<ActiveConnection> activeConnections = SessionManager.getInstance().getActiveConnections();
        for (ActiveConnection activeConnection : activeConnections) {
            if (activeConnection.getHostId() != null && activeConnection.getHostId().equals(connection.getId())) {
                startTerminal(context, (int) activeConnection.getId());
                shouldOpenSession = false;
                break;
            }
        }
        if (shouldOpenSession) {
            connectDefault(context, connection);
        }
    }

    /**
     * Session callback bound to one connection and history id. It records connection stats in the
     * hosts table, sends the startup snippet and decides whether the terminal opens.
     */
    static final class ConnectionSessionListener implements SessionListener {
        private final Connection connection;
        private final Context context;
        private final int historyId;
        private boolean showTerminal;

        private ConnectionSessionListener(Context ctx, Connection connection, int historyId, boolean showTerminal) {
            this.connection = connection;
            this.context = ctx;
            this.historyId = historyId;
            this.showTerminal = showTerminal;
        }

        /**
         * Sends the snippet only when snippets and autocomplete are both enabled, properties exist
         * and the script is not empty. The exit listener is attached first, so pending text from
         * the session goes to setSessionId. When execute is set, a newline is appended so the
         * shell runs the line; otherwise the text is only typed in.
         */
        private void applyStartupSnippet(TerminalSession session, ConnectionProperties connProperties) {
            if (AppSettings.getInstance().isSnippetsEnabled() && AppSettings.getInstance().isAutocompleteEnabled() && connProperties != null) {
                SnippetItem startupSnippetItem = connProperties.getStartupSnippet();
                if (startupSnippetItem != null && !TextUtils.isEmpty(startupSnippetItem.getScript())) {
                    session.setExitListener(new StartupSnippetListener(this));
                    if (startupSnippetItem.isExecute()) {
                        session.sendText(startupSnippetItem.getScript() + "\n");
                    } else {
                        session.sendText(startupSnippetItem.getScript());
                    }
                }
            }
        }

        /**
         * Example: "42" stores 42, while "" or "4a" stores Integer.MIN_VALUE. If no service info
         * exists for this history id, nothing is stored.
         */
        final void setSessionId(String input) {
            SessionServiceInfo sessionServiceInfo = SessionManager.getInstance().getServiceInfo(historyId);

            if (sessionServiceInfo != null) {
                if (!TextUtils.isEmpty(input) && TextUtils.isDigitsOnly(input)) {
                    sessionServiceInfo.setSessionId(Integer.valueOf(input));
                } else {
                    sessionServiceInfo.setSessionId(Integer.MIN_VALUE);
                }
                SessionManager.getInstance().setServiceInfo(historyId, sessionServiceInfo);
            }
        }

        @Override
        public void updateInteractionDate(int historyId) {
            HostsDBAdapter db = AppComponent.getInstance().getHostsDBAdapter();
            if (connection.getHostId() != null) {
                HostDBModel hostItem = db.getItemByLocalId(connection.getHostId());
                if (hostItem != null) {
                    hostItem.setInteractionDate(TimeUtils.formatTimestamp(new Date()));
                    db.editByLocalId(hostItem.getIdInDatabase(), hostItem.toContentValues());
                }
            }
        }

        @Override
        public void onConnected(AbstractConnector connector) {
            HostsDBAdapter db = AppComponent.getInstance().getHostsDBAdapter();
            if (connection.getHostId() != null) {
                HostDBModel hostItem = db.getItemByLocalId(connection.getHostId());
                if (hostItem != null) {
                    hostItem.setRecentConnectionDate(TimeUtils.formatTimestamp(new Date()));
                    hostItem.setUseCounter(hostItem.getUseCounter() + 1);
                    hostItem.setInteractionDate(TimeUtils.formatTimestamp(new Date()));
                    db.editByLocalId(hostItem.getIdInDatabase(), hostItem.toContentValues());
                    com.server.auditor.ssh.client.utils.EventBus.getInstance().post(new HistorySyncEvent());
                }
            }

            // Types other than SSH and local keep true, so only showTerminal decides for them. For
            // SSH and local, the connector must be a TerminalSession and the matching properties
            // must be non-null.
            boolean isNeedShowTerminal = true;
            switch (connection.getType()) {
                case ssh:
                    TerminalSession terminalSession = (TerminalSession) connector;
                    applyStartupSnippet(terminalSession, connection.getSshProperties());
                    isNeedShowTerminal = connection.getSshProperties().isNeedShowTerminal();
                    break;
                case local:
                    TerminalSession localSession = (TerminalSession) connector;
                    applyStartupSnippet(localSession, connection.getLocalProperties());
                    isNeedShowTerminal = connection.getLocalProperties().isNeedShowTerminal();
                    break;
            }

            if (AppSettings.getInstance().isAutocompleteEnabled()) {
                SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();
                // The preference defaults to true, so autocomplete starts in the Pressed state
                // unless that setting was turned off.
                boolean needSwitchAutocomplete = preferences.getBoolean(context.getString(R.string.settings_key_enable_ac_for_new_connection), true);
                if (needSwitchAutocomplete) {
                    preferences.edit().putInt("key_autocomplete_state", KeyTextView.KeyState.Pressed.ordinal()).apply();
                    EventBus.getInstance().post(new TerminalOpenEvent());
                }
            }
            // Opens the terminal only when both the connection's setting and the caller's flag
            // allow it. The intent is the same as the one startTerminal builds.
            if (isNeedShowTerminal && showTerminal) {
                Bundle bundle = new Bundle();
                Intent terminalIntent = new Intent(context, TerminalActivity.class);
                terminalIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                terminalIntent.putExtra("parameter_history", historyId).putExtras(bundle);
                context.startActivity(terminalIntent);
            }
        }

        @Override
        public void onClosed(AbstractConnector connector) {}
    }
}
