/*
 * Takes a connection's host, SSH port, identity and proxy once, at construction, and serves them
 * through the library's host model. Username and password are read from the identity each time
 * they are asked for. Private key, public key and passphrase are read from the identity's SSH key.
 * Each of these returns null when the identity or the key is missing.
 */
package com.server.auditor.ssh.client.session;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.valmenex.terminal.transport.ssh.HostAppModel;

/**
 * Where and as whom an SSH connection logs in: its address, SSH port, identity (password or key)
 * and proxy (its own or, once HostConfigurator has filled it, its group's), as the library's
 * transports and jump hosts take them.
 */
public final class SshLogin implements HostAppModel {

    private final String host;
    private final int port;
    private final Identity identity;
    private final SshKeyDBModel key;
    private final Proxy proxy;

    /**
     * The port falls back to its default through getPortOrDefaultValue. The proxy is captured
     * here, so the host has to be configured before construction, as SftpConstants.connect does.
     */
    public SshLogin(Connection connection) {
        SshProperties ssh = connection.getSafeSshProperties();
        host = connection.getHost();
        port = ssh.getPortOrDefaultValue();
        identity = ssh.getIdentity();
        // Keeping the key spares the three key getters a second null check. With no identity, all
        // five credential getters return null.
        key = identity == null ? null : identity.getSshKey();
        proxy = ssh.getProxy();
    }

    /** The proxy the connection goes through, or null. */
    public Proxy getProxy() {
        return proxy;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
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
}
