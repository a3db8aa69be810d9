/*
 * Callbacks of an exec transport; only onMetaData has an empty default, so implementers must
 * handle the other four.
 */
package com.valmenex.terminal.transport.core.listener.callback;

/**
 * Events of an exec transport.
 */
public interface ExecTransportListener {

    void onConnected();

    void onDisconnected();

    void onFail(Exception e);

    void onTimeout();

    /**
     * The remote OS, shell and history have been read.
     */
    default void onMetaData() {
    }
}
