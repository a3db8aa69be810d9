/*
 * Keeps the app's sessions in process-wide maps keyed by the int history id that getHistoryId
 * hands out. The caller first gets an id, then calls startSession, which picks a transport by
 * connection type and passes it to start, where the TerminalSession is built, stored and
 * connected. The session's ConnectionListener feeds connection, output and input events back to
 * the caller's SessionListener and removes the session through closeSession when it ends. Port
 * forwarding tunnels live in a separate map keyed by rule id, and SFTP sessions in a synchronized
 * list. Changes are announced on the EventBus.
 */
package com.server.auditor.ssh.client.session;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.events.ConnectionsChangedEvent;
import com.server.auditor.ssh.client.session.service.SessionServiceInfo;
import com.server.auditor.ssh.client.ssh.config.ConnectionSettings;
import com.server.auditor.ssh.client.ssh.config.TerminalSettings;
import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionUpdater;
import com.server.auditor.ssh.client.utils.EventBus;
import com.valmenex.terminal.colors.ColorSchemes;
import com.valmenex.terminal.session.BackgroundSession;
import com.valmenex.terminal.session.FileSystemSession;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.session.connection.events.listeners.ConnectionListener;
import com.valmenex.terminal.transport.core.base.TerminalTransport;
import com.valmenex.terminal.transport.core.types.TransportType;
import com.valmenex.terminal.transport.mosh.MoshClientSessionTransport;
import com.valmenex.terminal.transport.pty.PtyShellTransport;
import com.valmenex.terminal.transport.ssh.HostAppModel;
import com.valmenex.terminal.transport.ssh.HostModelSource;
import com.valmenex.terminal.transport.ssh.SshPortForwardingTransport;
import com.valmenex.terminal.transport.ssh.SshSessionTransport;
import com.valmenex.terminal.transport.ssh.SshTransport;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.terminal.transport.telnet.TelnetTransport;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The open terminal sessions of the app, each under the id it was started with (its history id):
 * starts them for a connection, hands them to the screens and closes them.
 */
public final class SessionManager {

    /**
     * Run on the server over an SSH exec channel; its output is searched with MOSH_CONNECT.
     */
    private static final String MOSH_SERVER_COMMAND = "mosh-server new";
    /**
     * Captures the port digits and the key up to the next whitespace: "MOSH CONNECT 60001 abcd"
     * gives group 1 "60001" and group 2 "abcd".
     */
    private static final Pattern MOSH_CONNECT = Pattern.compile("MOSH CONNECT (\\d+) (\\S+)");
    /**
     * Posts work from worker threads to the main thread, for toasts and for starting the mosh
     * session.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static SessionManager instance;

    /**
     * Posted when a port forwarding session connects or ends, so the rules list shows each rule's
     * state.
     */
    public static class SessionStorageConnectedEvent {
    }

    /**
     * Holds every connection ever given an id; closeSession does not remove from it, so
     * getConnection still finds closed ones.
     */
    private final SparseArray<Connection> connections = new SparseArray<>();
    private final SparseArray<TerminalSession> sessions = new SparseArray<>();
    private final SparseArray<TerminalSettings> settings = new SparseArray<>();
    private final SparseArray<SessionServiceInfo> serviceInfos = new SparseArray<>();
    /**
     * The ids of open sessions, in start order; getActiveConnection treats an id as open only when
     * it is listed here.
     */
    private final List<Integer> activeSessionIds = new ArrayList<>();
    /**
     * Only touched through the synchronized methods below, unlike the other collections.
     */
    private final List<FileSystemSession> sftpSessions = new ArrayList<>();
    /**
     * Keyed by rule id cast to int, not by history id.
     */
    private final SparseArray<BackgroundSession> ruleSessions = new SparseArray<>();
    /**
     * Starts at 1 and only grows, so ids are never reused within a process and 0 is never handed
     * out.
     */
    private int nextId = 1;

    /**
     * Made lazily on the first call; synchronized so two threads cannot each create one.
     */
    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /** A new id for a connection about to be opened; the connection is kept under it. */
    public int getHistoryId(Connection connection) {
        // Post-increment: the first call returns 1 and leaves nextId at 2.
        int id = nextId++;
        // An ActiveConnection learns its own id here, and disconnectHost later reads it back to
        // close the session.
        if (connection instanceof ActiveConnection) {
            ((ActiveConnection) connection).setId(id);
        }
        connections.put(id, connection);
        return id;
    }

    public Connection getConnection(int historyId) {
        return connections.get(historyId);
    }

    /**
     * Starts the terminal session of a connection with the settings its host and groups give. SSH:
     * identity (password or key), jump hosts, environment variables, charset, colour scheme and
     * size; with mosh on, mosh-server is started over SSH and the session runs over mosh. Telnet
     * (also for hosts with SSH and telnet): host, port and charset. Local: the device's shell on a
     * pseudo-terminal. With interactive set, host keys and missing passwords are asked through
     * SshUserInfoActivity; keys accepted are kept in the known hosts file. Every start opens a session of its own; newSession is what the caller
     * asked for.
     */
    public void startSession(Connection connection, TerminalSettings terminalSettings, final int historyId,
                             final SessionListener listener, boolean interactive, boolean newSession) {
        // Local and telnet types start at once and return; ssh breaks out to the code below; any
        // other type returns without starting anything or calling the listener.
        switch (connection.getType()) {
            case local:
                LocalProperties local = connection.getLocalProperties();
                String shell = local.getLocalPath();
                // The shell path serves as both the program and its argv[0], with no extra
                // environment entries.
                start(new PtyShellTransport(TransportType.LOCAL, shell, new String[] {shell}, new ArrayList<String>(),
                        charset(local), null), charset(local), terminalSettings, historyId, listener);
                return;
            case telnet:
            // Hosts marked for both protocols are opened over telnet here.
            case both_ssh_telnet:
                TelnetProperties telnet = connection.getSafeTelnetProperties();
                start(new TelnetTransport(connection.getHost(), telnet.getPortOrDefaultValue(), charset(telnet)),
                        charset(telnet), terminalSettings, historyId, listener);
                return;
            case ssh:
                break;
            default:
                return;
        }
        final Context context = TermiusApplication.getAppContext();
        SshProperties ssh = connection.getSafeSshProperties();
        SshLogin login = new SshLogin(connection);
        // Looked up by the SSH config's database id; null means no jump hosts.
        ChainingHost chain = AppComponent.getInstance().getChainHostRepository().getChainHostAppModelByConfigId(ssh.getDbId());
        UserInfoCredentials credentials = interactive ? new UserInfoCredentials(context, connection) : null;
        if (ssh.isUseMosh()) {
            final String host = connection.getHost();
            // A one-slot array lets the output callback reach the transport it is an argument of,
            // since a lambda can only capture effectively final locals.
            final SshSessionTransport[] exec = new SshSessionTransport[1];
            exec[0] = new SshSessionTransport(host, login.getPort(), login.getUsername(), login.getPassword(),
                    login.getPublicKey(), login.getPassphrase(), login.getPrivateKey(), login.getProxy(),
                    chain == null ? null : jumpHosts(chain), credentials,
                    terminalSettings.getKeepAliveInterval(), terminalSettings.getKeepAliveMaxCount(),
                    terminalSettings.getConnectionTimeout(), MOSH_SERVER_COMMAND,
                    lines -> onMoshServerStarted(exec[0], lines, host, charset(ssh), terminalSettings, historyId, listener));
            exec[0].setOptions(false, false);
            exec[0].setKeyFile(getKnownHostsFile());
            // connect does network work, so it runs on a worker thread; a failure is reported on
            // the main thread, and no session is stored until mosh-server answers.
            new Thread(() -> {
                try {
                    exec[0].connect();
                } catch (Exception e) {
                    MAIN.post(() -> showError(e.getMessage()));
                }
            }).start();
            // The mosh path returns here, so the environment variables below are applied only to
            // plain SSH sessions.
            return;
        }
        SshTransport transport = new SshTransport(login.getHost(), login.getPort(), login.getUsername(),
                login.getPassword(), login.getPublicKey(), login.getPassphrase(), login.getPrivateKey(), login.getProxy(),
                chain == null ? null : jumpHosts(chain), credentials,
                terminalSettings.getConnectionTimeout(), terminalSettings.getKeepAliveInterval(),
                terminalSettings.getKeepAliveMaxCount(), terminalSettings.getEmulation());
        transport.setKeyFile(getKnownHostsFile());
        if (!TextUtils.isEmpty(ssh.getEnvironmentVariables())) {
            // The column holds a JSON object of names to values, such as {"LANG":"C"}, read into a
            // map for the transport.
            Map<String, String> environment = new Gson().fromJson(ssh.getEnvironmentVariables(),
                    new TypeToken<Map<String, String>>() { }.getType());
            transport.setEnvironment(environment);
        }
        start(transport, charset(ssh), terminalSettings, historyId, listener);
    }

    /**
     * The known hosts file (created empty at first) that the SSH sessions check host keys against
     * and add the keys accepted in the host-key question to.
     */
    public File getKnownHostsFile() {
        // Lives in the app's private files directory under a fixed name, so every session shares
        // one file.
        File file = new File(TermiusApplication.getAppContext().getFilesDir(), "known_hosts");
        try {
            // createNewFile does nothing when the file exists; on failure the trace is printed and
            // the File is still returned.
            file.createNewFile();
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return file;
    }

    private static String charset(ConnectionProperties properties) {
        // TextUtils.isEmpty covers both null and empty, so either falls back to UTF-8.
        return TextUtils.isEmpty(properties.getCharset()) ? "UTF-8" : properties.getCharset();
    }

    /**
     * mosh-server has run over the SSH exec channel: the SSH connection is closed, and the session
     * is started over mosh to the port and with the key of its "MOSH CONNECT port key" line.
     */
    private void onMoshServerStarted(SshSessionTransport exec, List<String> lines, String host, final String charset,
                                     final TerminalSettings terminalSettings, final int historyId,
                                     final SessionListener listener) {
        try {
            // The exec connection is closed first whatever the output, since the mosh session does
            // not use it.
            exec.disconnect();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        // The first line matching the pattern wins; later lines are ignored.
        for (String line : lines) {
            final Matcher found = MOSH_CONNECT.matcher(line);
            if (found.find()) {
                try {
                    // The host name is resolved to a numeric address for the mosh client; an
                    // unknown host ends as an IOException and a toast.
                    final String address = InetAddress.getByName(host).getHostAddress();
                    // start is posted to the main thread, as are the toasts below.
                    MAIN.post(() -> start(new MoshClientSessionTransport(address, Integer.parseInt(found.group(1)),
                            found.group(2), charset), charset, terminalSettings, historyId, listener));
                } catch (IOException e) {
                    MAIN.post(() -> showError(e.getMessage()));
                }
                return;
            }
        }
        // No line matched: the toast shows the command followed by everything it printed, one
        // output line per line.
        MAIN.post(() -> showError(MOSH_SERVER_COMMAND + ": " + TextUtils.join("\n", lines)));
    }

    private static void showError(String message) {
        Toast.makeText(TermiusApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
    }

    /** Opens the terminal session over the transport and keeps it under the history id. */
    private void start(TerminalTransport transport, String charset, TerminalSettings terminalSettings,
                       final int historyId, final SessionListener listener) {
        final TerminalSession session = new TerminalSession(terminalSettings.getColumns(), terminalSettings.getRows(),
                terminalSettings.getScreenWidth(), terminalSettings.getScreenHeight(), transport);
        // Encoding, history size and colour scheme are set before connect, so the first output is
        // already decoded and drawn with them.
        session.setEncoding(charset);
        session.setHistorySize(terminalSettings.getBackBufferSize());
        session.getEmulator().restoreState(ColorSchemes.getScheme(terminalSettings.getColorScheme()));
        session.setListener(new ConnectionListener() {
            @Override
            public void onConnected() {
                listener.onConnected(session);
                EventBus.getInstance().post(new ConnectionsChangedEvent());
            }

            @Override
            public void onDisconnected() {
                // closeSession runs before onClosed, so the listener already finds the session
                // gone from the manager.
                closeSession(historyId, true);
                listener.onClosed(session);
            }

            @Override
            public void onError(Exception e) {
                // The error is shown first; the session is then closed and the listener told, just
                // as on a normal disconnect.
                showError(e.getMessage());
                closeSession(historyId, true);
                listener.onClosed(session);
            }

            /** The shell's history has been read: the side panel lists it and completion offers it. */
            @Override
            public void onOutput() {
                ActiveConnection active = getActiveConnection(historyId);
                if (active != null) {
                    // addAll appends to the connection's list rather than replacing it.
                    active.getHistoryCommands().addAll(session.getHistoryCommands());
                }
                // Each call starts its own CompletionUpdater thread with the session's history.
                new Thread(new CompletionUpdater(session.getHistoryCommands())).start();
            }

            @Override
            public void onInput() {
                // Reports the history id, not the session, on each input event.
                listener.updateInteractionDate(historyId);
            }

            @Override
            public void onTimeout() {
            }
        });
        // Stored before connect, so callbacks fired while connecting already find the session and
        // its settings.
        sessions.put(historyId, session);
        settings.put(historyId, terminalSettings);
        activeSessionIds.add(historyId);
        session.connect();
        // Posted right after connect is called, so lists show the session while it is still
        // connecting; onConnected posts again.
        EventBus.getInstance().post(new ConnectionsChangedEvent());
    }

    /** The jump hosts of a chain as the library takes them, each with its own identity and port. */
    private static HostModelSource jumpHosts(ChainingHost chain) {
        final List<HostAppModel> hosts = new ArrayList<>();
        // Each chain host becomes an SshLogin of its own, so it logs in with that host's identity
        // and port.
        for (Host host : chain.getHostList()) {
            hosts.add(new SshLogin(host));
        }
        // The list is built once here, and the same list is returned on every call.
        return () -> hosts;
    }

    /** The terminal session open under this id, or null. */
    public TerminalSession getSession(int sessionId) {
        return sessions.get(sessionId);
    }

    /** The terminal settings the session under this id was started with. */
    public TerminalSettings getTerminalSettings(int sessionId) {
        return settings.get(sessionId);
    }

    public ActiveConnection getActiveConnection(int sessionId) {
        // A closed session's connection is still kept, but this returns null for it because its id
        // has left activeSessionIds.
        Connection connection = activeSessionIds.contains(sessionId) ? connections.get(sessionId) : null;
        return connection instanceof ActiveConnection ? (ActiveConnection) connection : null;
    }

    public List<ActiveConnection> getActiveConnections() {
        List<ActiveConnection> result = new ArrayList<>();
        // Follows start order; ids whose connection is not an ActiveConnection are skipped.
        for (int id : activeSessionIds) {
            ActiveConnection connection = getActiveConnection(id);
            if (connection != null) {
                result.add(connection);
            }
        }
        return result;
    }

    public List<Integer> getActiveSessionIds() {
        // A copy, so callers may close sessions while iterating it, as closeAllSessions does.
        return new ArrayList<>(activeSessionIds);
    }

    /**
     * Ends the session under this id; with notify set, the lists of open connections refresh. Its
     * service info stays, so a snippet run still reads how the session ended.
     */
    public void closeSession(int sessionId, boolean notify) {
        TerminalSession session = sessions.get(sessionId);
        // Removed from the maps before disconnecting, so a re-entrant close from the session's own
        // onDisconnected finds no session and makes no second disconnect and no second event.
        sessions.remove(sessionId);
        settings.remove(sessionId);
        activeSessionIds.remove(Integer.valueOf(sessionId));
        if (session != null && session.isConnected()) {
            try {
                session.disconnect();
            } catch (Exception e) {
                // A failing disconnect only shows a toast; the session has already left the maps.
                Toast.makeText(TermiusApplication.getAppContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        // An unknown or already closed id posts nothing.
        if (notify && session != null) {
            EventBus.getInstance().post(new ConnectionsChangedEvent());
        }
    }

    /** Ends every open session. */
    public void closeAllSessions() {
        for (int id : getActiveSessionIds()) {
            closeSession(id, true);
        }
    }

    /** Ends every session opened for this host. */
    public void disconnectHost(Host host) {
        for (ActiveConnection connection : getActiveConnections()) {
            // Connections without a host id are skipped; the loop walks a fresh list, so closing
            // sessions inside it does not disturb the iteration.
            if (connection.getHostId() != null && connection.getHostId() == host.getId()) {
                closeSession((int) connection.getId(), true);
            }
        }
    }

    /** Whether an account is logged in on this device. */
    public boolean isLoggedIn() {
        return AppSettings.getInstance().isLoggedIn();
    }

    /** Whether a store purchase may be attached to the account: it has no paid subscription running. */
    public boolean canRestoreSubscription() {
        // True for non-premium accounts and for trial users: premium on trial gives true, premium
        // without trial gives false.
        return !AppSettings.getInstance().isPremium() || AppSettings.getInstance().isTrialUser();
    }

    /**
     * Runs the main screen's handling of its intent on the main thread, once the screen has come
     * up (after it restored its last section); the sessions live in the app's process, so nothing
     * else is waited for.
     */
    public void handleIntent(SshNavigationDrawerActivity.IntentHandler handler) {
        // Posted even when called on the main thread, so handle always runs after the current
        // main-thread message finishes.
        new Handler(Looper.getMainLooper()).post(handler::handle);
    }

    /** Ends every open session, as a login to an account does. */
    public void clearSession() {
        // Iterates a copy, since closeSession removes ids from activeSessionIds.
        for (Integer sessionId : new ArrayList<>(activeSessionIds)) {
            closeSession(sessionId, true);
        }
    }

    /** Tells the screens that the session's connection changed (its alias, for one). */
    public void refreshSession(int sessionId) {
        EventBus.getInstance().post(new ConnectionsChangedEvent());
    }

    public SessionServiceInfo getServiceInfo(int historyId) {
        return serviceInfos.get(historyId);
    }

    public void setServiceInfo(int historyId, SessionServiceInfo serviceInfo) {
        serviceInfos.put(historyId, serviceInfo);
    }

    /** Keeps an SFTP session of the file browser until it ends or is closed. */
    public synchronized void addSftpSession(FileSystemSession session) {
        sftpSessions.add(session);
    }

    public synchronized void removeSftpSession(FileSystemSession session) {
        sftpSessions.remove(session);
    }

    public synchronized List<FileSystemSession> getSftpSessions() {
        return new ArrayList<>(sftpSessions);
    }

    /** Ends the file browser's SFTP sessions. */
    public void closeAllSftpSessions() {
        // A snapshot taken under the lock; each session is then removed before the disconnects
        // start.
        final List<FileSystemSession> closing = getSftpSessions();
        for (FileSystemSession session : closing) {
            removeSftpSession(session);
        }
        // Disconnects do network work, so they run one after another on one worker thread.
        new Thread(() -> {
            for (FileSystemSession session : closing) {
                try {
                    session.disconnect();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }).start();
        // Posted at once, before the worker thread has finished disconnecting.
        EventBus.getInstance().post(new ConnectionsChangedEvent());
    }

    /**
     * Starts the tunnel of a port forwarding rule over an SSH session to the host (its identity,
     * keep-alive and timeout settings; host keys and passwords asked as for terminals), kept under
     * the rule's id until it ends or is stopped.
     */
    public void startPortForwarding(Host host, IPFRule rule, long ruleId) {
        // Every rule method casts the long id to int the same way, so the keys agree across them.
        final int id = (int) ruleId;
        SshLogin login = new SshLogin(host);
        // Keep-alive and timeout come from the app-wide shared preferences, not from per-session
        // terminal settings.
        ConnectionSettings settings = new ConnectionSettings(AppComponent.getInstance().getSharedPreferences());
        SshPortForwardingTransport transport = new SshPortForwardingTransport(login.getHost(), login.getPort(),
                login.getUsername(), login.getPassword(), login.getPublicKey(), login.getPassphrase(),
                login.getPrivateKey(), new UserInfoCredentials(TermiusApplication.getAppContext(), host),
                settings.getKeepAliveInterval(), settings.getKeepAliveMaxCount(), settings.getConnectionTimeout());
        transport.setKeyFile(getKnownHostsFile());
        transport.setPortForwardingRule(rule);
        final BackgroundSession session = new BackgroundSession(transport);
        session.setListener(new ConnectionListener() {
            @Override
            public void onConnected() {
                onRuleSessionChanged();
            }

            @Override
            public void onDisconnected() {
                endRuleSession(id, session);
            }

            @Override
            public void onError(Exception e) {
                showError(e.getMessage());
                endRuleSession(id, session);
            }

            @Override
            public void onOutput() {
            }

            @Override
            public void onInput() {
            }

            @Override
            public void onTimeout() {
            }
        });
        // Stored before connect, so the identity check in endRuleSession finds this session when
        // its callbacks fire.
        ruleSessions.put(id, session);
        session.connect();
        // Posted right away, so the rules list shows the rule as started while it is still
        // connecting.
        onRuleSessionChanged();
    }

    private void endRuleSession(int ruleId, BackgroundSession session) {
        // Compares references: a late callback from a stopped or replaced session finds a
        // different entry, or none, under the id and leaves it alone.
        if (ruleSessions.get(ruleId) == session) {
            ruleSessions.remove(ruleId);
            onRuleSessionChanged();
        }
    }

    private static void onRuleSessionChanged() {
        // Two events: one for the rules list and one for the lists of open connections.
        EventBus.getInstance().post(new SessionStorageConnectedEvent());
        EventBus.getInstance().post(new ConnectionsChangedEvent());
    }

    /** Ends the tunnel of the rule, if one is open; the SSH session closes on a worker thread. */
    public void stopPortForwarding(long ruleId) {
        final BackgroundSession session = ruleSessions.get((int) ruleId);
        if (session == null) {
            return;
        }
        // Removed before disconnecting, so the resulting onDisconnected fails the check in
        // endRuleSession and the event below is posted only once.
        ruleSessions.remove((int) ruleId);
        new Thread(() -> {
            try {
                session.disconnect();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }).start();
        onRuleSessionChanged();
    }

    /** The session of a started rule (connecting or connected), or null. */
    public BackgroundSession getRuleSession(long ruleId) {
        return ruleSessions.get((int) ruleId);
    }

    /** The ids of the rules whose tunnels are started. */
    public List<Integer> getActiveRuleIds() {
        List<Integer> ids = new ArrayList<>();
        // SparseArray keeps its keys sorted, so this list and the rules list below come in
        // ascending rule id order.
        for (int i = 0; i < ruleSessions.size(); i++) {
            ids.add(ruleSessions.keyAt(i));
        }
        return ids;
    }

    /** The rules whose tunnels are started. */
    public List<IPFRule> getActivePortForwardingRules() {
        List<IPFRule> rules = new ArrayList<>();
        for (int i = 0; i < ruleSessions.size(); i++) {
            // The cast holds because startPortForwarding is the only method that fills
            // ruleSessions, always with an SshPortForwardingTransport.
            rules.add(((SshPortForwardingTransport) ruleSessions.valueAt(i).getTransport()).getPortForwardingRule());
        }
        return rules;
    }
}
