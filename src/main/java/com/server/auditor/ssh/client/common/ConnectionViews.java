/*
 * Holds only the ViewMode enum, and the private constructor stops the holder from being
 * instantiated.
 */
package com.server.auditor.ssh.client.common;

/**
 * How the open connections are shown. The mode is stored by ordinal, so the order is fixed.
 */
public final class ConnectionViews {

    private ConnectionViews() {
    }

    public enum ViewMode {
        LIST_MODE,
        GRID_MODE
    }
}
