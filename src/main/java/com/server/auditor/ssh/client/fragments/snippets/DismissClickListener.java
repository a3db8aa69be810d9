/*
 * A shared, stateless dialog button handler that dismisses whatever dialog it is attached to; the
 * edit dialog uses it for Cancel, so one instance serves every dialog.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {

    static final DialogInterface.OnClickListener dismissListener = new DismissClickListener();

    private DismissClickListener() {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PortKnockingAdapter.EditableViewHolder.dismissDialog(dialog, which);
    }
}
