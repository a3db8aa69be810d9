/*
 * Forwards a long click on the row to the holder's onItemLongClick and returns its result. The
 * long click counts as handled only when the holder's listener accepts it.
 */
package com.server.auditor.ssh.client.fragments.holder;

import android.view.View;

import com.server.auditor.ssh.client.fragments.hostlist.ItemActionListener;

final class ItemLongClickListener implements View.OnLongClickListener {

    private final BaseItemHolder holder;
    private final ItemActionListener listener;

    ItemLongClickListener(BaseItemHolder holder, ItemActionListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View v) {
        return holder.onItemLongClick(listener, v);
    }

}
