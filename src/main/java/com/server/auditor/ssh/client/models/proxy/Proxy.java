package com.server.auditor.ssh.client.models.proxy;

/** A proxy that SSH connections of a host go through. */
public class Proxy {

    private String host;
    private int port;

    public Proxy(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
