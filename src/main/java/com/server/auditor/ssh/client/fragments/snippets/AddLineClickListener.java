/*
 * Forwards a click on the add-line button to PortKnockingAdapter.BaseViewHolder.handleAddLine,
 * which calls onAddLine on the listener given at construction.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.view.View;

final class AddLineClickListener implements View.OnClickListener {

    private final PortKnockingAdapter.PortKnockingListener listener;

    AddLineClickListener(PortKnockingAdapter.PortKnockingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        PortKnockingAdapter.BaseViewHolder.handleAddLine(listener, v);
    }
}
