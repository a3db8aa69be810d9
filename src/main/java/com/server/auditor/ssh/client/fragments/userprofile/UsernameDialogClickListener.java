/*
 * A click adapter that carries a validator, the edited field and the dialog itself to one fragment
 * method.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.app.AlertDialog;
import android.view.View;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;

/**
 * OK button of the username dialog: the fragment checks the field and closes the dialog only when
 * it is valid.
 */
final class UsernameDialogClickListener implements View.OnClickListener {
    private final UserProfileFragment fragment;
    private final MaterialEditTextValidator validator;
    private final MaterialEditText editText;
    /**
     * The dialog is held so the fragment can dismiss it. Whether it closes is decided there, not
     * here.
     */
    private final AlertDialog alertDialog;

    UsernameDialogClickListener(UserProfileFragment userProfileFragment, MaterialEditTextValidator validator,
                                MaterialEditText editText, AlertDialog alertDialog) {
        fragment = userProfileFragment;
        this.validator = validator;
        this.editText = editText;
        this.alertDialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        // All four references are passed on each tap, so the fragment can validate the field's
        // current text and keep the dialog open when the text fails.
        fragment.onUsernameDialogConfirmed(validator, editText, alertDialog, view);
    }
}
