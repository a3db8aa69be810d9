/*
 * Lifecycle observer that passes every new Boolean value it observes to the fragment's setLoading,
 * so the observed flag drives the loading state.
 */
package com.server.auditor.ssh.client.fragments.hostlist;

import android.arch.lifecycle.Observer;

final class BooleanObserver implements Observer<Boolean> {
    private final BaseHostsFragment fragment;

    BooleanObserver(BaseHostsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Boolean aBoolean) {
        fragment.setLoading(aBoolean);
    }
}
