/*
 * Has a single method, so callers can pass a lambda.
 */
package com.server.auditor.ssh.client.ssh;

/**
 * Told the session id of a connection once its session is started.
 */
public interface ConnectionCallback {

    void onConnected(int id);
}
