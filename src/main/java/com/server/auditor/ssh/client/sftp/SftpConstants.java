/*
 * Chooses a transport by connection kind. A HostBucketWrapper goes to S3, a local-type connection
 * to the device channel, and anything else to an SFTP transport built from SshLogin and the stored
 * connection settings. Every session opened here is kept in sessions so disconnectAll can end them
 * together. SFTP sessions are also registered with the SessionManager and removed again when they
 * end or fail. Local and S3 panes get their controller right after connect, while SFTP panes wait
 * for the listener's onConnected.
 */
package com.server.auditor.ssh.client.sftp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.model.Bucket;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.HostBucketWrapper;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshLogin;
import com.server.auditor.ssh.client.session.UserInfoCredentials;
import com.server.auditor.ssh.client.session.events.ConnectionsChangedEvent;
import com.server.auditor.ssh.client.sftp.aws.S3Clients;
import com.server.auditor.ssh.client.sftp.aws.controller.AwsSftpController;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;
import com.server.auditor.ssh.client.ssh.config.ConnectionSettings;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.hosts.HostConfigurator;
import com.valmenex.terminal.session.FileSystemSession;
import com.valmenex.terminal.session.connection.events.listeners.ConnectionListener;
import com.valmenex.terminal.transport.local.SftpSessionLocalChannel;
import com.valmenex.terminal.transport.s3.S3Transport;
import com.valmenex.terminal.transport.ssh.SftpTransport;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the file browser's panes: device storage (DEFAULT_CONNECTION), an SFTP host (host key and
 * password asked as for terminal sessions, no jump hosts) or an S3 bucket, handing each pane its
 * controller through its callback on the main thread. Opened SFTP sessions are kept by the
 * SessionManager until closed.
 */
public class SftpConstants {

    public static final Connection DEFAULT_CONNECTION = new Host(new LocalProperties());
    public static final URI NO_URI = URI.create("");

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    /**
     * Sessions opened through this object. Within this class, entries leave the list only in
     * disconnectAll, not when a single session ends.
     */
    private final List<FileSystemSession> sessions = new ArrayList<>();

    public SftpConstants(Context context) {
        this.context = context.getApplicationContext();
    }

    public void connect(Connection connection, long id, final ConnectionCallback callback) {
        if (connection instanceof HostBucketWrapper) {
            SftpFragment.S3Connection s3 = ((HostBucketWrapper) connection).getS3Connection();
            connectS3(s3.getAWSCredentials(), s3.getBucket(), callback);
            return;
        }
        if (connection.getType() == ConnectionType.local) {
            FileSystemSession session = new FileSystemSession(new SftpSessionLocalChannel());
            open(session, new SftpController(session, connection, id), callback);
            return;
        }
        if (connection instanceof Host) {
            // The host must be configured before SshLogin is built, because SshLogin reads the
            // proxy and identity in its constructor.
            HostConfigurator.configure((Host) connection);
        }
        SshLogin login = new SshLogin(connection);
        ConnectionSettings settings = new ConnectionSettings(AppComponent.getInstance().getSharedPreferences());
        // A new UserInfoCredentials per connection gives this session's prompts their own entry in
        // the shared prompt queue. The keep-alive and timeout values are read from shared
        // preferences on every connect.
        SftpTransport transport = new SftpTransport(login.getHost(), login.getPort(), login.getUsername(),
                login.getPassword(), login.getPublicKey(), login.getPassphrase(), login.getPrivateKey(), login.getProxy(), null,
                new UserInfoCredentials(context, connection), settings.getKeepAliveInterval(),
                settings.getKeepAliveMaxCount(), settings.getConnectionTimeout());
        transport.setKeyFile(SessionManager.getInstance().getKnownHostsFile());
        final FileSystemSession session = new FileSystemSession(transport);
        final SftpController controller = new SftpController(session, connection, id);
        // Both disconnect and error unregister the session from the SessionManager before telling
        // the pane. Output, input and timeout events are ignored.
        session.setListener(new ConnectionListener() {
            @Override
            public void onConnected() {
                callback.onConnected(controller);
            }

            @Override
            public void onDisconnected() {
                SessionManager.getInstance().removeSftpSession(session);
                callback.onDisconnected();
            }

            @Override
            public void onError(Exception e) {
                SessionManager.getInstance().removeSftpSession(session);
                // Only the exception's message reaches the pane, and it can be null.
                callback.onError(e.getMessage());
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
        // The session is recorded and registered before connect, so a failure during connecting
        // finds it and can remove it from the SessionManager.
        sessions.add(session);
        SessionManager.getInstance().addSftpSession(session);
        session.connect();
    }

    public void connectS3(BasicAWSCredentials credentials, Bucket bucket, ConnectionCallback callback) {
        FileSystemSession session = new FileSystemSession(new S3Transport(S3Clients.create(credentials), bucket));
        // The access key and secret key are copied out of the credentials into a new S3Connection,
        // so the controller's connection describes the same bucket.
        HostBucketWrapper wrapper = new HostBucketWrapper(new SftpFragment.S3Connection(
                credentials.getAWSAccessKeyId(), credentials.getAWSSecretKey(), bucket, null));
        open(session, new AwsSftpController(session, wrapper), callback);
    }

    /** Storage and buckets need no connecting: the controller is handed over at once. */
    private void open(FileSystemSession session, final SftpController controller, final ConnectionCallback callback) {
        // The controller is posted instead of given at once, so the pane always hears onConnected
        // on the main thread, after connect has returned.
        sessions.add(session);
        session.connect();
        main.post(() -> callback.onConnected(controller));
    }

    /** Ends every session opened here; with notify set, the lists of open connections refresh. */
    public void disconnectAll(boolean notify) {
        // A copy is taken and the list cleared first, so sessions opened while the old ones are
        // closing go into a fresh list.
        final List<FileSystemSession> closing = new ArrayList<>(sessions);
        sessions.clear();
        for (FileSystemSession session : closing) {
            SessionManager.getInstance().removeSftpSession(session);
        }
        // The disconnects run one after another on a new thread, so the caller does not wait for
        // them. An exception from one session is printed, and the remaining sessions are still
        // closed.
        new Thread(() -> {
            for (FileSystemSession session : closing) {
                try {
                    session.disconnect();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }).start();
        // The event is posted at once, before the background disconnects have finished.
        if (notify) {
            EventBus.getInstance().post(new ConnectionsChangedEvent());
        }
    }
}
