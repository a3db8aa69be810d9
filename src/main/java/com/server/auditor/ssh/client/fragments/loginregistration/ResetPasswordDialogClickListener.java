/*
 * OK-button handler for the reset-password dialog. It keeps the dialog and its email field
 * together, so LoginFragment.onResetConfirmed can validate that field and dismiss the dialog only
 * after a reset request is sent; when validation fails the dialog stays open.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.app.AlertDialog;
import android.view.View;

import com.rengwuxian.materialedittext.MaterialEditText;

final class ResetPasswordDialogClickListener implements View.OnClickListener {
    private final LoginFragment fragment;
    private final MaterialEditText emailField;
    private final AlertDialog dialog;

    ResetPasswordDialogClickListener(
            LoginFragment fragment,
            MaterialEditText emailField,
            AlertDialog dialog
    ) {
        this.fragment = fragment;
        this.emailField = emailField;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        fragment.onResetConfirmed(emailField, dialog, view);
    }
}
