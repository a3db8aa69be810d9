/*
 * Opens the value edit dialog when the port field is clicked, passing the bound row view and the
 * clicked view to EditableViewHolder.showEditDialog.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.view.View;

final class EditClickListener implements View.OnClickListener {
    private final PortKnockingAdapter.EditableViewHolder holder;
    private final View view;

    EditClickListener(PortKnockingAdapter.EditableViewHolder holder, View view) {
        this.holder = holder;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        holder.showEditDialog(view, v);
    }
}
