package com.server.auditor.ssh.client.session;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.session.events.ConnectionsChangedEvent;
import com.server.auditor.ssh.client.session.service.SessionServiceInfo;
import com.server.auditor.ssh.client.ssh.config.TerminalSettings;
import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionUpdater;
import com.server.auditor.ssh.client.utils.EventBus;
import com.valmenex.terminal.colors.ColorSchemes;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.session.connection.events.listeners.ConnectionListener;
import com.valmenex.terminal.transport.ssh.HostAppModel;
import com.valmenex.terminal.transport.ssh.HostModelSource;
import com.valmenex.terminal.transport.ssh.SshTransport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The open terminal sessions of the app, each under the id it was started with (its history id):
 * starts them for a connection, hands them to the screens and closes them.
 */
public final class SessionManager {

    private static SessionManager instance;

    private final SparseArray<Connection> connections = new SparseArray<>();
    private final SparseArray<TerminalSession> sessions = new SparseArray<>();
    private final SparseArray<TerminalSettings> settings = new SparseArray<>();
    private final SparseArray<SessionServiceInfo> serviceInfos = new SparseArray<>();
    private final List<Integer> activeSessionIds = new ArrayList<>();
    private int nextId = 1;

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /** A new id for a connection about to be opened; the connection is kept under it. */
    public int getHistoryId(Connection connection) {
        int id = nextId++;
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
     * Starts the terminal session of an SSH connection with the settings its host and groups give:
     * identity (password or key), jump hosts, environment variables, charset, colour scheme and
     * size. With
     * interactive set, host keys and missing passwords are asked through SshUserInfoActivity.
     * Every start opens a session of its own; newSession is what the caller asked for.
     */
    public void startSession(Connection connection, TerminalSettings terminalSettings, final int historyId,
                             final SessionListener listener, boolean interactive, boolean newSession) {
        if (connection.getType() != ConnectionType.ssh) {
            return;
        }
        final Context context = TermiusApplication.getAppContext();
        SshProperties ssh = connection.getSafeSshProperties();
        Identity identity = ssh.getIdentity();
        String username = identity == null ? null : identity.getUsername();
        String password = identity == null ? null : identity.getPassword();
        String publicKey = null;
        String passphrase = null;
        String privateKey = null;
        if (identity != null && identity.getSshKey() != null) {
            publicKey = identity.getSshKey().getPublicKey();
            passphrase = identity.getSshKey().getPassphrase();
            privateKey = identity.getSshKey().getPrivateKey();
        }
        ChainingHost chain = AppComponent.getInstance().getChainHostRepository().getChainHostAppModelByConfigId(ssh.getDbId());
        SshTransport transport = new SshTransport(connection.getHost(), ssh.getPortOrDefaultValue(), username, password,
                publicKey, passphrase, privateKey, null, chain == null ? null : jumpHosts(chain),
                interactive ? new UserInfoCredentials(context, connection) : null,
                terminalSettings.getConnectionTimeout(), terminalSettings.getKeepAliveInterval(),
                terminalSettings.getKeepAliveMaxCount(), terminalSettings.getEmulation());
        if (!TextUtils.isEmpty(ssh.getEnvironmentVariables())) {
            Map<String, String> environment = new Gson().fromJson(ssh.getEnvironmentVariables(),
                    new TypeToken<Map<String, String>>() { }.getType());
            transport.setEnvironment(environment);
        }

        final TerminalSession session = new TerminalSession(terminalSettings.getColumns(), terminalSettings.getRows(),
                terminalSettings.getScreenWidth(), terminalSettings.getScreenHeight(), transport);
        session.setEncoding(TextUtils.isEmpty(ssh.getCharset()) ? "UTF-8" : ssh.getCharset());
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
                closeSession(historyId, true);
                listener.onClosed(session);
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                closeSession(historyId, true);
                listener.onClosed(session);
            }

            /** The shell's history has been read: the side panel lists it and completion offers it. */
            @Override
            public void onOutput() {
                ActiveConnection active = getActiveConnection(historyId);
                if (active != null) {
                    active.getHistoryCommands().addAll(session.getHistoryCommands());
                }
                new Thread(new CompletionUpdater(session.getHistoryCommands())).start();
            }

            @Override
            public void onInput() {
                listener.updateInteractionDate(historyId);
            }

            @Override
            public void onTimeout() {
            }
        });
        sessions.put(historyId, session);
        settings.put(historyId, terminalSettings);
        activeSessionIds.add(historyId);
        session.connect();
        EventBus.getInstance().post(new ConnectionsChangedEvent());
    }

    /** The jump hosts of a chain as the library takes them, each with its own identity and port. */
    private static HostModelSource jumpHosts(ChainingHost chain) {
        final List<HostAppModel> hosts = new ArrayList<>();
        for (final Host host : chain.getHostList()) {
            final SshProperties ssh = host.getSafeSshProperties();
            final Identity identity = ssh.getIdentity();
            final SshKeyDBModel key = identity == null ? null : identity.getSshKey();
            hosts.add(new HostAppModel() {
                @Override
                public String getHost() {
                    return host.getHost();
                }

                @Override
                public int getPort() {
                    return ssh.getPortOrDefaultValue();
                }

                @Override
                public String getUsername() {
                    return identity == null ? null : identity.getUsername();
                }

                @Override
                public String getPassword() {
                    return identity == null ? null : identity.getPassword();
                }

                @Override
                public String getPrivateKey() {
                    return key == null ? null : key.getPrivateKey();
                }

                @Override
                public String getPublicKey() {
                    return key == null ? null : key.getPublicKey();
                }

                @Override
                public String getPassphrase() {
                    return key == null ? null : key.getPassphrase();
                }
            });
        }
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
        Connection connection = activeSessionIds.contains(sessionId) ? connections.get(sessionId) : null;
        return connection instanceof ActiveConnection ? (ActiveConnection) connection : null;
    }

    public List<ActiveConnection> getActiveConnections() {
        List<ActiveConnection> result = new ArrayList<>();
        for (int id : activeSessionIds) {
            ActiveConnection connection = getActiveConnection(id);
            if (connection != null) {
                result.add(connection);
            }
        }
        return result;
    }

    public List<Integer> getActiveSessionIds() {
        return new ArrayList<>(activeSessionIds);
    }

    /** Ends the session under this id; with notify set, the lists of open connections refresh. */
    public void closeSession(int sessionId, boolean notify) {
        TerminalSession session = sessions.get(sessionId);
        sessions.remove(sessionId);
        settings.remove(sessionId);
        serviceInfos.remove(sessionId);
        activeSessionIds.remove(Integer.valueOf(sessionId));
        if (session != null && session.isConnected()) {
            try {
                session.disconnect();
            } catch (Exception e) {
                Toast.makeText(TermiusApplication.getAppContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        if (notify && session != null) {
            EventBus.getInstance().post(new ConnectionsChangedEvent());
        }
    }

    /** Whether an account is logged in on this device. */
    public boolean isLoggedIn() {
        return AppSettings.getInstance().isLoggedIn();
    }

    /** Whether a store purchase may be attached to the account: it has no paid subscription running. */
    public boolean canRestoreSubscription() {
        return !AppSettings.getInstance().isPremium() || AppSettings.getInstance().isTrialUser();
    }

    /** Ends every open session, as a login to an account does. */
    public void clearSession() {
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
}
