/*
 * Read-only proxy settings: a type string, address, port, username and password.
 */
package com.valmenex.terminal.transport.ssh;

/**
 * Proxy a session connects through: type "http" or "socks", its address and credentials.
 */
public interface HostKeyStore {

    String getType();

    String getHost();

    int getPort();

    String getUsername();

    String getPassword();
}
