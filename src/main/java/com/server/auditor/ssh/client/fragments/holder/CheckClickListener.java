/*
 * Forwards a click on the check area to the holder's onCheckClick, together with the listener
 * given at construction.
 */
package com.server.auditor.ssh.client.fragments.holder;

import android.view.View;

import com.server.auditor.ssh.client.fragments.hostlist.ItemActionListener;

final class CheckClickListener implements View.OnClickListener {

    private final BaseItemHolder holder;
    private final ItemActionListener listener;

    CheckClickListener(BaseItemHolder holder, ItemActionListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        holder.onCheckClick(listener, v);
    }

}
