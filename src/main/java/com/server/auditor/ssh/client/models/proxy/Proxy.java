package com.server.auditor.ssh.client.models.proxy;

/** A proxy that SSH connections of a host go through. */
public class Proxy {

    private String type;
    private String host;
    private int port;

    public Proxy(String type, String host, int port) {
        this.type = type;
        this.host = host;
        this.port = port;
    }

    public String getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
