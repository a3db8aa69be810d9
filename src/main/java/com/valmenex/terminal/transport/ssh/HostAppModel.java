/*
 * Read-only view of a jump host: address and port, username, and password or key material with its
 * passphrase.
 */
package com.valmenex.terminal.transport.ssh;

/**
 * One jump host: its address and the credentials to log in to it.
 */
public interface HostAppModel {

    String getHost();

    int getPort();

    String getUsername();

    String getPassword();

    String getPrivateKey();

    String getPublicKey();

    String getPassphrase();
}
