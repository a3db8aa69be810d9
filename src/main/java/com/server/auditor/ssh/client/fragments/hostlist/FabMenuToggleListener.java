/*
 * Relays open and close events of the floating action menu to the fragment's setFabMenuExpanded,
 * passing true when the menu opened and false when it closed.
 */
package com.server.auditor.ssh.client.fragments.hostlist;

import com.github.clans.fab.FloatingActionMenu;

final class FabMenuToggleListener implements FloatingActionMenu.OnMenuToggleListener {
    private final BaseHostsFragment fragment;

    FabMenuToggleListener(BaseHostsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMenuToggle(boolean opened) {
        fragment.setFabMenuExpanded(opened);
    }
}
