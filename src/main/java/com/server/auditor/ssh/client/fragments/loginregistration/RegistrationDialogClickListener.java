/*
 * Forwards a dialog button click, with the dialog and the clicked button index, to sendFeedback on
 * the RegistrationFragment given at construction.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.content.DialogInterface;

final class RegistrationDialogClickListener implements DialogInterface.OnClickListener {

    private final RegistrationFragment fragment;

    RegistrationDialogClickListener(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        fragment.sendFeedback(dialogInterface, i);
    }
}
