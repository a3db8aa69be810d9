/*
 * Builds a JSch SSH session, either straight to the target or through a chain of jump hosts where
 * each hop is reached by a local port forward on the previous session, then hands the connected
 * session to a subclass through connectSession. connect picks the tunnelled path when
 * hostModelSource lists any hosts and the direct path otherwise, then starts the timers, calls
 * connectSession and fires onConnected. A status timer polls every 500 ms, pushes byte counts from
 * trafficCounter to dataCounterListener, and closes the hops and reports onDisconnected once the
 * session is gone. pause and resume call notifyAll on the same lock that every InteractiveUserInfo
 * built here receives. disconnect2 brackets the teardown with the subclass hooks beforeDisconnect
 * and afterDisconnect.
 */
package com.valmenex.terminal.transport.ssh.core.session;

import android.text.TextUtils;

import com.valmenex.terminal.connection.base.ConnectParams;
import com.valmenex.terminal.transport.core.base.TransportLogger;
import com.valmenex.terminal.transport.ssh.HostAppModel;
import com.valmenex.terminal.transport.ssh.HostKeyStore;
import com.valmenex.terminal.transport.ssh.HostModelSource;
import com.valmenex.terminal.transport.ssh.auth.InteractiveUserInfo;
import com.valmenex.terminal.transport.ssh.auth.options.CompressionLevel;
import com.valmenex.terminal.transport.ssh.core.listener.SessionListener;
import com.valmenex.terminal.transport.ssh.events.ConnectionListener;
import com.valmenex.terminal.util.log.ExceptionLogger;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import timber.log.Timber;

public abstract class SessionBase implements SessionListener {

    static {
        // The key generator makes DSA keys; JSch 0.2 and later sign with ssh-dss only when asked to.
        JSch.setConfig("PubkeyAcceptedAlgorithms", JSch.getConfig("PubkeyAcceptedAlgorithms") + ",ssh-dss");
    }

    /**
     * The final target session, set by connect and nulled by disconnect2; the status timer thread
     * reads it to detect a lost connection. Jump-host sessions are kept apart in hopSessions.
     */
    protected Session session;

    /**
     * Starting value for compressionLevel; configureCompression runs only when the level is above
     * zero.
     */
    private static final int defaultCompression =
        CompressionLevel.toLevel(CompressionLevel.Disabled);

    /**
     * Monitor shared with every InteractiveUserInfo created in this class, so pause and resume can
     * wake whatever waits on it.
     */
    private final Object lock = new Object();
    private String host, username, password, publicKey, passphrase, privateKey;
    private HostKeyStore proxyConfig;
    private HostModelSource hostModelSource;
    private int port;
    private SshCredentials userInfoCallback;
    private ConnectParams dataCounterListener;
    private File knownHostsFile;
    private ConnectionListener connectionListener;
    /**
     * In seconds: it is multiplied by 1000 for the JSch read timeout and for TrafficCounter. The
     * constructor always overwrites this default.
     */
    private int timeout = 60;
    /**
     * Each timer is created once per object. Once stopKeepAliveTimer cancels keepAliveTimer,
     * java.util.Timer rejects any new schedule, so startTimers cannot run a second time on this
     * object.
     */
    private Timer statusTimer = new Timer();
    private Timer keepAliveTimer = new Timer();
    private int serverAliveInterval;
    private int serverAliveCountMax;
    private int compressionLevel = defaultCompression;
    private DebugLoggerImpl logger = new DebugLoggerImpl();
    private TrafficCounter trafficCounter;
    /**
     * Jump-host sessions in connection order, first hop first, so disconnectHops can walk the list
     * backwards.
     */
    private final List<Session> hopSessions = new ArrayList<>();

    /**
     * Construct SSH session.
     *
     * @param host       Host to connect to
     * @param port       Port on the host
     * @param username   Username to log in as
     * @param password   Password for normal login
     * @param publicKey  Public key as OpenSSH string
     * @param passphrase Passphrase for private key
     * @param proxy      Proxy settings
     * @param serverAliveInterval Interval which is used to check whether connection is alive
     * @param serverAliveCountMax Maximum number of re-tries after connection timeout
     */
    public SessionBase(String host, int port, String username, String password,
                       String publicKey, String passphrase, String privateKey,
                       HostKeyStore proxy, HostModelSource hostModelSource,
                       int serverAliveInterval, int serverAliveCountMax, int timeout) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.publicKey = publicKey;
        // A null passphrase becomes "", which lets addIdentity call isEmpty without a null check
        // and pass null to JSch.
        if (passphrase != null) {
            this.passphrase = passphrase;
        } else {
            this.passphrase = "";
        }
        // A null private key is left null, so addIdentity skips it and no identity is added for
        // the target.
        if (privateKey != null) {
            this.privateKey = privateKey;
        }
        this.proxyConfig = proxy;
        this.hostModelSource = hostModelSource;
        this.serverAliveCountMax = serverAliveCountMax;
        this.serverAliveInterval = serverAliveInterval;
        this.timeout = timeout;
        // Also serves as the socket factory of the target session. Example: a timeout of 30 gives
        // it 30000.
        this.trafficCounter = new TrafficCounter(timeout * 1000);
    }

    /**
     * Adds the constructor's key pair for the final target. Each hop adds its own key pair through
     * addIdentity.
     */
    private void addIdentities(JSch jsch) {
        addIdentity(jsch, privateKey, publicKey, passphrase);
    }

    /**
     * Used for the target and for every hop. It does nothing when privateKey is null. A key that
     * JSch rejects is logged and swallowed, so the connection attempt still goes on.
     */
    private void addIdentity(JSch jsch, String privateKey, String publicKey, String passphrase) {
        if (privateKey != null) {
            try {
                // With no public key text, null is passed and JSch reads the key from the private
                // key alone.
                byte[] pub = TextUtils.isEmpty(publicKey) ? null : publicKey.getBytes();
                // An empty passphrase is passed as null, so JSch treats the key as unencrypted.
                jsch.addIdentity("Current keys", privateKey.getBytes(), pub,
                    passphrase.isEmpty() ? null : passphrase.getBytes());
            } catch (Exception e) {
                ExceptionLogger.getInstance().getHandler().handleThrowable(e);
                e.printStackTrace();
            }
        }
    }

    private void configureCompression(Session session, int compressionLevel) {
        // Both directions list none last, so a server with no zlib support can still settle on no
        // compression.
        session.setConfig("compression.s2c", "zlib@openssh.com,zlib,none");
        session.setConfig("compression.c2s", "zlib@openssh.com,zlib,none");
        session.setConfig("compression_level", String.valueOf(compressionLevel));
    }

    /**
     * Interval and timeout arrive in seconds and JSch wants milliseconds. Example: interval 15
     * becomes 15000 and timeout 60 becomes 60000, while the retry count passes through unchanged.
     */
    private void configureTimeouts(Session session, int serverAliveCountMax,
                                   int serverAliveInterval, int readTimeout) throws JSchException {
        session.setServerAliveCountMax(serverAliveCountMax);
        session.setServerAliveInterval(serverAliveInterval * 1000);
        session.setTimeout(readTimeout * 1000);
    }

    private Properties hostKeyConfig() {
        Properties config = new Properties();
        // With "ask", JSch consults the session's UserInfo about a host key that is unknown or has
        // changed. A fresh Properties object is built for each session.
        config.put("StrictHostKeyChecking", "ask");

        return config;
    }

    private Session openDirectSession() throws JSchException {
        JSch jsch = new JSch();
        // setLogger is static, so it sets the logger for every JSch instance in the process, not
        // just this one.
        JSch.setLogger(logger);

        addIdentities(jsch);

        Session session = jsch.getSession(username, host, port);
        session.setConfig(hostKeyConfig());
        // Counts bytes only on this session. Hop sessions get no counter.
        session.setSocketFactory(trafficCounter);

        if (compressionLevel > 0) {
            configureCompression(session, compressionLevel);
        }

        // Known hosts load only when the file exists. Without them every host key is unknown and
        // "ask" decides.
        if (knownHostsFile != null && knownHostsFile.exists()) {
            jsch.setKnownHosts(knownHostsFile.getAbsolutePath());
        }

        if (password != null) {
            session.setPassword(password);
        }

        // Only "http" and "socks" build a proxy. Any other non-empty type reaches setProxy with
        // null. A port of zero or less uses the proxy class's constructor without a port.
        if (proxyConfig != null && !TextUtils.isEmpty(proxyConfig.getType())) {
            Proxy proxy = null;

            if (proxyConfig.getType().equals("http")) {
                if (proxyConfig.getPort() > 0) {
                    proxy = new ProxyHTTP(proxyConfig.getHost(), proxyConfig.getPort());
                } else {
                    proxy = new ProxyHTTP(proxyConfig.getHost());
                }

                ((ProxyHTTP) proxy).setUserPasswd(proxyConfig.getUsername(), proxyConfig.getPassword());
            } else if (proxyConfig.getType().equals("socks")) {
                if (proxyConfig.getPort() > 0) {
                    proxy = new ProxySOCKS5(proxyConfig.getHost(), proxyConfig.getPort());
                } else {
                    proxy = new ProxySOCKS5(proxyConfig.getHost());
                }

                ((ProxySOCKS5) proxy).setUserPasswd(proxyConfig.getUsername(), proxyConfig.getPassword());
            }

            session.setProxy(proxy);
        }

        // With no callback set, the session gets no UserInfo.
        if (userInfoCallback != null) {
            InteractiveUserInfo ui = new InteractiveUserInfo(userInfoCallback, lock);
            session.setUserInfo(ui);
        }

        configureTimeouts(session, serverAliveCountMax, serverAliveInterval, timeout);

        try {
            session.connect();
        } catch(NoClassDefFoundError e) {
           throw new JSchException("Failed to connect to session: " + e.toString());
        }

        return session;
    }

    /**
     * Connects the first listed host directly. Each later host, and finally the target, is reached
     * through a local forward on the session before it, with every earlier session kept in
     * hopSessions.
     */
    private Session openTunnelledSession() throws JSchException {
        JSch jsch = new JSch();
        JSch.setLogger(logger);

        if (knownHostsFile != null && knownHostsFile.exists()) {
            jsch.setKnownHosts(knownHostsFile.getAbsolutePath());
        }

        // Requires a non-empty list, which connect checks before calling.
        HostAppModel model = hostModelSource.getHosts().get(0);

        String hostUsername = model.getUsername();
        // An empty username is passed as null instead of as "".
        if (TextUtils.isEmpty(hostUsername)) {
            hostUsername = null;
        }

        Session session = jsch.getSession(hostUsername, model.getHost(), model.getPort());
        session.setConfig(hostKeyConfig());

        addIdentity(jsch, model.getPrivateKey(), model.getPublicKey(), model.getPassphrase());

        if (model.getPassword() != null) {
            session.setPassword(model.getPassword());
        }

        if (userInfoCallback != null) {
            userInfoCallback.setHostModel(model);
            session.setUserInfo(new InteractiveUserInfo(userInfoCallback, lock));
        }

        try {
            session.connect();
        } catch(NoClassDefFoundError e) {
            throw new JSchException("Failed to connect to session: " + e.toString());
        }

        for (int i = 1; i < hostModelSource.getHosts().size(); i++) {
            model = hostModelSource.getHosts().get(i);

            int localPort = session.setPortForwardingL(0, model.getHost(), model.getPort());

            hostUsername = model.getUsername();
            if (TextUtils.isEmpty(hostUsername)) {
                hostUsername = null;
            }

            // The current session is recorded before the variable moves on to the next hop, so it
            // can be closed later.
            hopSessions.add(session);
            session = jsch.getSession(hostUsername, "127.0.0.1", localPort);
            session.setConfig(hostKeyConfig());

            addIdentity(jsch, model.getPrivateKey(), model.getPublicKey(), model.getPassphrase());

            if (model.getPassword() != null) {
                session.setPassword(model.getPassword());
            }

            if (userInfoCallback != null) {
                userInfoCallback.setHostModel(model);
            }

            session.setUserInfo(new InteractiveUserInfo(userInfoCallback, lock));
            session.setHostKeyAlias(model.getHost());
            session.connect();
        }

        // The last forward points at the constructor's target host and port. Only this final
        // session gets the traffic counter, compression and timeouts.
        int localPort = session.setPortForwardingL(0, host, port);
        hopSessions.add(session);
        session = jsch.getSession(username, "127.0.0.1", localPort);
        session.setSocketFactory(trafficCounter);

        addIdentities(jsch);

        if (compressionLevel > 0) {
            configureCompression(session, compressionLevel);
        }

        if (password != null) {
            session.setPassword(password);
        }

        if (userInfoCallback != null) {
            // Clears the hop model so the callback's prompts refer to the target.
            userInfoCallback.setHostModel((HostAppModel) null);
        }

        session.setUserInfo(new InteractiveUserInfo(userInfoCallback, lock));
        configureTimeouts(session, serverAliveCountMax, serverAliveInterval, timeout);

        session.setHostKeyAlias(host);
        session.connect();

        return session;
    }

    /**
     * Returns false when there is no connected session or the send throws. The keep-alive task
     * then cancels itself.
     */
    private boolean sendKeepAlive2() {
        boolean success = false;

        try {
            if (session != null && session.isConnected()) {
                session.sendKeepAliveMsg();
                Timber.d("SSH sendKeepAlive()");

                success = true;
            }
        } catch (Exception e) {
            ExceptionLogger.getInstance().getHandler().handleThrowable(e);
        }

        return success;
    }

    private void startTimers() {
        // Keep-alive functionality
        if (serverAliveInterval != 0) {
            // First run is immediate, then it repeats every serverAliveInterval seconds. The task
            // is not scheduled at all when the interval is 0.
            keepAliveTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    boolean success = sendKeepAlive2();
                    if (!success) {
                        this.cancel();
                    }
                }
            }, 0, serverAliveInterval * 1000);
        }

        // Status (in/out bytes) functionality
        statusTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A session nulled by disconnect2 also lands here, so onDisconnected is raised by
                // this timer within about 500 ms, not by disconnect2 itself.
                if (session == null || !session.isConnected()) {
                    disconnectHops();
                    onDisconnected();
                    this.cancel();
                    return;
                }

                if (dataCounterListener == null || session == null) {
                    return;
                }

                // Runs every 500 ms while connected.
                dataCounterListener.onDataCountersChanged(trafficCounter.getInDataCounter(),
                                             trafficCounter.getOutDataCounter());
            }
        }, 0, 500);
    }

    private void stopKeepAliveTimer() {
        // purge drops the cancelled tasks from the timer's queue. The status timer is not stopped
        // here; it stops itself once the session is gone.
        keepAliveTimer.cancel();
        keepAliveTimer.purge();
    }

    /** Ends the jump-host sessions that the target was reached through, the last first. */
    private synchronized void disconnectHops() {
        // Each later hop rides on a port forward of an earlier one, so the newest is closed first.
        for (int i = hopSessions.size() - 1; i >= 0; i--) {
            hopSessions.get(i).disconnect();
        }
        hopSessions.clear();
    }

    private void onConnected() {
        if (connectionListener != null) {
            connectionListener.onConnected();
        }
    }

    private void onDisconnected() {
        if (connectionListener != null) {
            connectionListener.onDisconnected();
        }
    }

    public void setDataCounterListener(ConnectParams dataCounterListener) {
        this.dataCounterListener = dataCounterListener;
    }

    /**
     * Must be non-null, because it is dereferenced at once. disconnect2 also needs it set.
     */
    public void setUserInfoCallback(SshCredentials userInfoCallback) {
        this.userInfoCallback = userInfoCallback;
        this.userInfoCallback.setSessionListener(this);
    }

    public void setCompression(CompressionLevel compression) {
        this.compressionLevel = CompressionLevel.toLevel(compression);
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    protected abstract void connectSession(Session session) throws IOException, JSchException;

    public void setKnownHostsFile(File knownHostsFile) {
        this.knownHostsFile = knownHostsFile;
    }

    protected void reportError(Exception e) {
        if(connectionListener != null) {
            connectionListener.onFail(e);
        }
    }

    /**
     * The timers start before connectSession, and onConnected fires after it returns even if the
     * subclass reported a failure through reportError. Exceptions thrown while opening the session
     * propagate to the caller.
     */
    public final boolean connect() throws Exception {
        if (hostModelSource != null && !hostModelSource.getHosts().isEmpty()) {
            session = openTunnelledSession();
        } else {
            session = openDirectSession();
        }

        // Guards against a session that returned from connect without being connected, before any
        // timer starts.
        if (session == null || !session.isConnected()) {
            return false;
        }

        startTimers();
        connectSession(session);

        onConnected();

        return true;
    }

    /**
     * Clears the pause and sets confirmation to true before disconnecting. Hops are closed even
     * when the target session was already gone.
     */
    public final void disconnect2() throws JSchException {
        beforeDisconnect();

        // Throws NullPointerException if setUserInfoCallback was never called.
        userInfoCallback.setPaused(false);
        userInfoCallback.setConfirmation(true);

        if (isConnected2()) {
            session.disconnect();

            stopKeepAliveTimer();
            afterDisconnect();

            session = null;
        }

        disconnectHops();
    }

    /**
     * Pause. This method marks the callback as paused and unlocks JSch thread.
     */
    @Override
    public void pause() {
        synchronized (lock) {
            if (userInfoCallback != null) {
                userInfoCallback.setPaused(true);
            }

            // notifyAll must run while holding lock, or Java throws IllegalMonitorStateException.
            lock.notifyAll();
        }
    }

    /**
     * Resume. This method clears pending responses and unlocks JSch thread after pause.
     */
    @Override
    public void resume() {
        synchronized (lock) {
            if (userInfoCallback != null) {
                userInfoCallback.setPaused(false);
                // Pending confirmation and response are reset to null, so an earlier answer is not
                // reused after resuming.
                userInfoCallback.setConfirmation(null);
                userInfoCallback.setResponse((String) null);
            }

            lock.notifyAll();
        }
    }

    public TransportLogger getLogger() {
        return logger;
    }

    public final boolean isConnected2() {
        return session != null && session.isConnected();
    }

    protected abstract void beforeDisconnect();
    protected abstract void afterDisconnect() throws JSchException;
}
