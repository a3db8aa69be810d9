/*
 * Pairs a RegistrationFragment with an AlertDialog so that, once the dialog is shown,
 * styleDialogButtons receives both the stored dialog and the interface that raised the event.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

final class DialogShowListener implements DialogInterface.OnShowListener {

    private final RegistrationFragment fragment;
    private final AlertDialog dialog;

    DialogShowListener(RegistrationFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        fragment.styleDialogButtons(dialog, dialogInterface);
    }
}
