/*
 * Three callbacks from the mosh client: link state changes, received bytes, and stopping.
 */
package com.valmenex.terminal.transport.mosh;

/**
 * Events the native mosh client reports.
 */
public interface IMoshListener {

    /**
     * @param connectionInterval seconds since the server was last heard
     * @param disconnected true when the link is lost, false when it is back
     */
    void onDisconnect(int connectionInterval, boolean disconnected);

    /**
     * Carries the bytes as received.
     */
    void onReceived(byte[] received);

    void onStop(boolean stopped);
}
