/*
 * Click callback that starts a sync through the fragment's startSync each time it is clicked.
 */
package com.server.auditor.ssh.client.fragments.hostlist;

final class SyncActionListener implements BaseHostsFragment.ClickCallback {
    private final BaseHostsFragment fragment;

    SyncActionListener(BaseHostsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick() {
        fragment.startSync();
    }
}
