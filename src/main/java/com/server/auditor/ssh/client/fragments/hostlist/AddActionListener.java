/*
 * Click callback that forwards each click straight to the fragment's addHost and keeps no state of
 * its own.
 */
package com.server.auditor.ssh.client.fragments.hostlist;

final class AddActionListener implements BaseHostsFragment.ClickCallback {
    private final BaseHostsFragment fragment;

    AddActionListener(BaseHostsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick() {
        fragment.addHost();
    }
}
