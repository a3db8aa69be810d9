/*
 * A single callback; both arguments are running totals, so each call supersedes the figures passed
 * in the one before.
 */
package com.valmenex.terminal.connection.base;

/**
 * Handed to a transport on connect; receives the bytes read from and written to the network so
 * far, while the connection is up.
 */
public interface ConnectParams {

    void onDataCountersChanged(long inBytes, long outBytes);
}
