/*
 * Reloads the snippet list through the fragment whenever the sort menu controller reports a
 * changed sort choice, so the new order applies immediately.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.utils.sort.SortMenuController;

final class SortChangeCallback implements SortMenuController.SortChangeCallback {
    private final SnippetListFragment fragment;

    SortChangeCallback(SnippetListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSortChanged() {
        fragment.refreshData();
    }
}
