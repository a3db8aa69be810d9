/*
 * Holds at most one code dialog at a time, in dialog and codeField. requestAuthCode opens it,
 * setLoading and showError act on it, and reset dismisses it and clears both. Once both are
 * cleared, setLoading and showError do nothing, so results that arrive after the dialog is gone
 * are ignored.
 */
package com.server.auditor.ssh.client.fragments.userprofile.user2fa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;

/**
 * Asks for the two-factor sign-in code in a dialog that stays open while the code is checked,
 * shows the server's refusal on its field and closes once the code was taken (reset).
 */
public class TwoFactorController {

    /** Hears the code that was typed. */
    public interface AuthCodeCallback {
        void onAuthCodeEntered(String code);
    }

    private final Activity activity;
    private AlertDialog dialog;
    private MaterialEditText codeField;

    public TwoFactorController(Activity activity) {
        this.activity = activity;
    }

    public void requestAuthCode(AuthCodeCallback callback) {
        // Any dialog still open is closed first, so repeated requests never stack two dialogs.
        reset();
        View layout = View.inflate(activity, R.layout.edit_text_dialog, null);
        codeField = (MaterialEditText) layout.findViewById(R.id.editTextDialog);
        codeField.setHint(R.string.two_factor_code_hint);
        // A null positive listener still creates the button. The real listener is set after
        // show(), because getButton returns the button only once the dialog is shown, and a View
        // listener put on it keeps the dialog open when tapped.
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.two_factor_code_title)
                .setView(layout)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                v -> callback.onAuthCodeEntered(codeField.getText().toString().trim()));
    }

    /** While a code is checked, it cannot be sent again. */
    public void setLoading(boolean loading) {
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!loading);
        }
    }

    public void showError(String error) {
        if (codeField != null) {
            codeField.setError(error);
        }
    }

    /**
     * Safe to call when no dialog is open.
     */
    public void reset() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
        codeField = null;
    }
}
