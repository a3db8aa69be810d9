/*
 * Forwards a click on a host row's action text to that row's holder, which reports its current
 * adapter position to the shared ItemActionListener; holder and listener are fixed at
 * construction.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.view.View;

import com.server.auditor.ssh.client.fragments.hostlist.ItemActionListener;

final class HostViewHolderClickListener implements View.OnClickListener {
    private final PortKnockingHostsAdapter.HostViewHolder holder;

    private final ItemActionListener hostClickListener;

    HostViewHolderClickListener(PortKnockingHostsAdapter.HostViewHolder holder,
                                ItemActionListener hostClickListener) {
        this.holder = holder;
        this.hostClickListener = hostClickListener;
    }

    @Override
    public void onClick(View v) {
        holder.onAdditionalInfoClick(hostClickListener, v);
    }
}
