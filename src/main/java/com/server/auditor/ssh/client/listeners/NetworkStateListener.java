/*
 * Callback pair: each change in connectivity is reported through one of the two methods.
 */
package com.server.auditor.ssh.client.listeners;

/**
 * Told by the network receiver when the device gains or loses its connection.
 */
public interface NetworkStateListener {
    void onNetworkAvailable();

    void onNetworkLost();
}
