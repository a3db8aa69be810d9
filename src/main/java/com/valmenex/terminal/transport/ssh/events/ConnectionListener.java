/*
 * Callbacks a session fires when it connects, fails or disconnects.
 */
package com.valmenex.terminal.transport.ssh.events;

/**
 * Connection events of an SSH session.
 */
public interface ConnectionListener {

    void onConnected();

    void onFail(Exception e);

    void onDisconnected();
}
