/*
 * Handles the OK button of the edit dialog by passing the dialog's text field and the row position
 * captured when the dialog opened to EditableViewHolder.onValueEntered, which validates the text
 * and reports the port.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.content.DialogInterface;

import com.rengwuxian.materialedittext.MaterialEditText;

final class EditPositiveClickListener implements DialogInterface.OnClickListener {
    private final PortKnockingAdapter.EditableViewHolder holder;
    private final MaterialEditText text;
    private final int position;

    EditPositiveClickListener(PortKnockingAdapter.EditableViewHolder holder, MaterialEditText text, int position) {
        this.holder = holder;
        this.text = text;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        holder.onValueEntered(text, position, dialog, which);
    }
}
