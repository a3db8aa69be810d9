/*
 * Lifecycle callbacks of a session: connect, disconnect, failure with its exception, activity in
 * either direction, and timeout.
 */
package com.valmenex.terminal.session.connection.events.listeners;

/**
 * Events of a session, delivered on the thread that called connect().
 */
public interface ConnectionListener {

    void onConnected();

    void onDisconnected();

    void onError(Exception e);

    void onOutput();

    void onInput();

    void onTimeout();
}
