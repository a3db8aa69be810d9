/*
 * Each value the observed LiveData emits goes straight to the fragment's setRefreshing, so the
 * spinner follows the sync state with no extra logic here.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.arch.lifecycle.Observer;

/**
 * Shows the rules list's pull-to-refresh spinner while a sync runs.
 */
final class ConnectionStateObserver implements Observer<Boolean> {

    private final PFRulesFragment fragment;

    ConnectionStateObserver(PFRulesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Boolean inProgress) {
        fragment.setRefreshing(inProgress);
    }
}
