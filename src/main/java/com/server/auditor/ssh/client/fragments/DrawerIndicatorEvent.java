/*
 * Immutable event object: its one final flag is set by the constructor and read directly.
 */
package com.server.auditor.ssh.client.fragments;

/**
 * Tells the main screen whether its navigation drawer may open (enabled) or stays locked closed.
 */
public class DrawerIndicatorEvent {
    public final boolean enabled;

    public DrawerIndicatorEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
