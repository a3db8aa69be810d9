/*
 * One shared listener, a reference to the static startFullSync2, that any rules list can use
 * without capturing a fragment.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * The rules list's pull to refresh: it runs a full sync.
 */
final class RefreshListenerHolder {

    static final SwipeRefreshLayout.OnRefreshListener refreshListener = PFRulesFragment::startFullSync2;

    private RefreshListenerHolder() {
    }
}
