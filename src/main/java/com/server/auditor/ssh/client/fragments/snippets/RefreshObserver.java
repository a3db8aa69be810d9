/*
 * Passes each change of the observed sync-in-progress value, cast to Boolean, to the snippet list
 * fragment so it can update the refresh spinner.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.arch.lifecycle.Observer;

final class RefreshObserver implements Observer {
    private final SnippetListFragment fragment;

    RefreshObserver(SnippetListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Object refreshing) {
        fragment.setRefreshing((Boolean) refreshing);
    }
}
