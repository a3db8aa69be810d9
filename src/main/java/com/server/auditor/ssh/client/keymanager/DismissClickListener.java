/*
 * Stateless click listener shared through one instance; a click closes the dialog it belongs to,
 * and the button index is ignored.
 */
package com.server.auditor.ssh.client.keymanager;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    static final DialogInterface.OnClickListener DISMISS_LISTENER = new DismissClickListener();

    private DismissClickListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ImportKeyDialogHelper.dismissDialog(dialog, which);
    }
}
