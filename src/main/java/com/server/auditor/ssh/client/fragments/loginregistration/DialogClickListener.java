/*
 * Shared stateless click handler, created once in the static initializer as listener, that passes
 * each dialog click and its button index to RegistrationFragment.cancelDialog.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final static DialogInterface.OnClickListener listener;

    static {
        listener = new DialogClickListener();
    }

    private DialogClickListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RegistrationFragment.cancelDialog(dialog, which);
    }
}
