/*
 * A fixed proxy value: the three fields are set once in the constructor and are only read
 * afterwards, through the HostKeyStore getters.
 */
package com.server.auditor.ssh.client.models.proxy;

import com.valmenex.terminal.transport.ssh.HostKeyStore;

/**
 * A proxy that SSH connections of a host go through: type "http" or "socks" (SOCKS5), address
 * and port, as the library's sessions take it (the chooser asks for no credentials).
 */
public class Proxy implements HostKeyStore {

    private String type;
    private String host;
    private int port;

    public Proxy(String type, String host, int port) {
        this.type = type;
        this.host = host;
        this.port = port;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    /**
     * Always null, as is the password below, so no credentials are ever handed over with this
     * proxy.
     */
    @Override
    public String getUsername() {
        return null;
    }

    @Override
    public String getPassword() {
        return null;
    }
}
