/*
 * Callbacks of a terminal transport. The last three methods default to doing nothing, so only
 * listeners that care about metadata or about mosh link drops and recovery need to override them.
 */
package com.valmenex.terminal.transport.core.listener.callback;

/**
 * Events of a terminal transport. Data arrives on the transport's reader thread.
 */
public interface TerminalTransportListener {

    void onConnected();

    void onDisconnected();

    void onFail(Exception e);

    void onData(char[] buffer, int length);

    void onOutput();

    void onInput();

    void onTimeout();

    /**
     * The remote OS and history have been read.
     */
    default void onMetadata() {
    }

    /**
     * The link to the remote end dropped for a while (mosh).
     */
    default void onPause() {
    }

    default void onResume() {
    }
}
