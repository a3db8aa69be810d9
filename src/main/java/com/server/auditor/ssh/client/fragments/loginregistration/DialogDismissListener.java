/*
 * A single shared click handler for dialog buttons that cancels and then dismisses the dialog
 * through LoginFragment.dismissDialog; the button index is passed but not used.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener {
    static final DialogInterface.OnClickListener INSTANCE = new DialogDismissListener();

    private DialogDismissListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LoginFragment.dismissDialog(dialog, which);
    }
}
