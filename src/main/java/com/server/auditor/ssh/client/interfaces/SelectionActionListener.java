package com.server.auditor.ssh.client.interfaces;

/**
 * A screen the navigation drawer can select; the drawer matches and names it by its title.
 */
public interface SelectionActionListener {
    int getTitleResId();
}
