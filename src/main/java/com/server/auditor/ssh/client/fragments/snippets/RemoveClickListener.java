/*
 * Sends a click on a rule row's remove button to EditableViewHolder.onRemoveClicked, which reports
 * the row's current adapter position.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.view.View;

final class RemoveClickListener implements View.OnClickListener {

    private final PortKnockingAdapter.EditableViewHolder holder;

    RemoveClickListener(PortKnockingAdapter.EditableViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        holder.onRemoveClicked(v);
    }
}
