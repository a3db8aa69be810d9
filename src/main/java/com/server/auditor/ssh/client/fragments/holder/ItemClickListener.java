/*
 * Forwards a click on the row's clickable area to the holder's onItemClick, with the listener
 * given at construction. The holder checks the position and the listener.
 */
package com.server.auditor.ssh.client.fragments.holder;

import android.view.View;

import com.server.auditor.ssh.client.fragments.hostlist.ItemActionListener;

final class ItemClickListener implements View.OnClickListener {

    private final BaseItemHolder holder;
    private final ItemActionListener listener;

    ItemClickListener(BaseItemHolder holder, ItemActionListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        holder.onItemClick(listener, v);
    }

}
