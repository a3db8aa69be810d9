/*
 * Sort change callback for the sort menu controller; whenever the chosen sort changes, it asks the
 * fragment to rebuild its list through updateList.
 */
package com.server.auditor.ssh.client.fragments.hostlist;

import com.server.auditor.ssh.client.utils.sort.SortMenuController;

final class ForwardingCallback implements SortMenuController.SortChangeCallback {
    private final BaseHostsFragment fragment;

    ForwardingCallback(BaseHostsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSortChanged() {
        fragment.updateList();
    }
}
