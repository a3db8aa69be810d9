package com.valmenex.terminal.transport.ssh.core.session;

import com.valmenex.terminal.transport.ssh.HostKeyStore;
import com.valmenex.terminal.transport.ssh.HostModelSource;
import com.valmenex.terminal.transport.ssh.core.types.ChannelKind;
import com.valmenex.terminal.util.log.ExceptionLogger;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;

/**
 * Base for sessions that open exactly one channel of a fixed kind right after the SSH session
 * connects; subclasses set it up before connect and react once it is connected.
 */
public abstract class ChannelSession extends SessionBase {

    private final ChannelKind channelKind;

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
    public ChannelSession(String host, int port, String username, String password,
                          String publicKey, String passphrase, String privateKey,
                          HostKeyStore proxy, HostModelSource hostModelSource,
                          int serverAliveInterval, int serverAliveCountMax, int readTimeout,
                          ChannelKind channelKind) {
        super(host, port, username, password, publicKey, passphrase, privateKey, proxy, hostModelSource,
              serverAliveInterval, serverAliveCountMax, readTimeout);
        this.channelKind = channelKind;
    }

    protected abstract void onChannelConnected(ChannelKind channelKind);

    protected abstract void prepareChannel(Channel channel, ChannelKind channelKind)
        throws IOException;

    @Override
    protected void connectSession(Session session) throws IOException {
        // A null channel means opening failed and the error was already reported, so the session
        // stays up with no channel.
        Channel channel = openChannel(session, channelKind);

        if (channel != null) {
            // Runs before channel.connect() so that stream and option setup is in place when the
            // channel starts.
            prepareChannel(channel, channelKind);

            try {
                channel.connect();
                onChannelConnected(channelKind);
            } catch (JSchException e) {
                // On a failed channel connect the whole session is torn down, since this session
                // has no other use without its channel.
                reportError(e);
                session.disconnect();
            }
        }
    }

    /**
     * Returns null when the channel cannot be opened; the error has already gone to the connection
     * listener, so callers only need a null check.
     */
    protected Channel openChannel(Session session, ChannelKind channelKind) {
        Channel channel = null;

        try {
            channel = session.openChannel(channelKind.getChannelType());
        } catch (JSchException e) {
            ExceptionLogger.getInstance().getHandler().handleThrowable(e);
            reportError(e);
            e.printStackTrace();
        } catch (Exception e) {
            ExceptionLogger.getInstance().getHandler().handleThrowable(e);
            if (channel != null && channel.isConnected()) {
                channel.disconnect();
            }
            reportError(e);
            e.printStackTrace();
        }

        return channel;
    }
}
