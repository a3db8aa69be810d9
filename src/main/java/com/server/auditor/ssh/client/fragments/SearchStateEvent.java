/*
 * A DrawerIndicatorEvent subtype, so it carries the same flag and can be told apart by its type.
 */
package com.server.auditor.ssh.client.fragments;

/**
 * A screen's search or editor opened (false) or closed again (true); the drawer stays locked
 * while it is open.
 */
public class SearchStateEvent extends DrawerIndicatorEvent {

    public SearchStateEvent(boolean enabled) {
        super(enabled);
    }
}
