package com.valmenex.terminal;

/**
 * What the emulator asks of the session that owns it.
 */
public interface TerminalCallback {

    /** The host asked for another screen size. */
    void onResize(int rows, int columns);

    /** Bytes the emulator answers the host with. */
    void sendResponse(byte[] data);
}
