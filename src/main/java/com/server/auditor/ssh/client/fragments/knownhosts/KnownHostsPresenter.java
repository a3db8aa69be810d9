/*
 * Every call opens a fresh JSch repository on the session manager's known hosts file, so reads
 * reflect the file as it is and nothing is cached between calls. getKnownHosts copies each HostKey
 * into a KnownHost. delete removes an entry by host and key type, then asks the callback to
 * refresh so the list reloads.
 */
package com.server.auditor.ssh.client.fragments.knownhosts;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.server.auditor.ssh.client.models.KnownHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The host keys of the known hosts file the SSH sessions use: lists them, opens one and deletes
 * one (its host is asked about again on the next connection).
 */
public class KnownHostsPresenter {

    /** What the main screen does for the known hosts list. */
    public interface Callback {
        /** The known hosts changed; the list reloads. */
        void onRefresh();

        void onKnownHostClicked(KnownHost knownHost);

        void onConnectionClicked(Connection connection);
    }

    private final Callback callback;

    public KnownHostsPresenter(Callback callback) {
        this.callback = callback;
    }

    /**
     * Any failure to load the known hosts file reaches the caller as an unchecked
     * IllegalStateException.
     */
    private static HostKeyRepository repository() {
        JSch jsch = new JSch();
        try {
            jsch.setKnownHosts(SessionManager.getInstance().getKnownHostsFile().getAbsolutePath());
        } catch (JSchException e) {
            throw new IllegalStateException(e);
        }
        return jsch.getHostKeyRepository();
    }

    public List<KnownHost> getKnownHosts() {
        List<KnownHost> knownHosts = new ArrayList<>();
        for (HostKey key : repository().getHostKey()) {
            knownHosts.add(new KnownHost(key.getHost(), key.getType(), key.getKey()));
        }
        return knownHosts;
    }

    public void onKnownHostClicked(KnownHost knownHost) {
        callback.onKnownHostClicked(knownHost);
    }

    public void delete(KnownHost knownHost) {
        // Removes the entries that match both host and type, so a host stored with two key types
        // keeps the other one.
        repository().remove(knownHost.getHost(), knownHost.getKeyType());
        callback.onRefresh();
    }
}
