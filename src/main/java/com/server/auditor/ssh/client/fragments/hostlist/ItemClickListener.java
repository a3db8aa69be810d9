/*
 * View click listener that hands both the clicked view and its ClickCallback to the fragment's
 * onItemClick, so the fragment gets the view together with the action meant for it.
 */
package com.server.auditor.ssh.client.fragments.hostlist;

import android.view.View;

final class ItemClickListener implements View.OnClickListener {
    private final BaseHostsFragment fragment;
    private final BaseHostsFragment.ClickCallback listener;

    ItemClickListener(BaseHostsFragment fragment, BaseHostsFragment.ClickCallback listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    @Override
    public void onClick(final View v) {
        fragment.onItemClick(listener,v);
    }
}
