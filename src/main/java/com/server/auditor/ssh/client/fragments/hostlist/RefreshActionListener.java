/*
 * Click callback that forwards each click to the fragment's refreshList and holds nothing beyond
 * the fragment reference.
 */
package com.server.auditor.ssh.client.fragments.hostlist;

final class RefreshActionListener implements BaseHostsFragment.ClickCallback {
    private final BaseHostsFragment fragment;

    RefreshActionListener(BaseHostsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick() {
        fragment.refreshList();
    }
}
