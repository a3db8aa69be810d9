/*
 * Builds one AlertDialog with a password field at construction and reuses it for every show and
 * hide. The callback can be set or replaced at any time, because each button reads it when
 * clicked; with none set, a click does nothing beyond closing the dialog. Cancel, Exit and the
 * back key close the prompt themselves. OK never does, so the caller decides whether to call hide
 * or leave the prompt up for another try.
 */
package com.server.auditor.ssh.client.crypto;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.core.PasswordHasher;
import com.server.auditor.ssh.client.crypto.callbacks.PasswordPromptCallback;

/**
 * Asks a logged-in user for the account password again when the server no longer accepts the
 * session. OK hands the hashed and the plain password to the callback; the prompt stays up until
 * the caller hides it.
 */
public class PasswordPromptController {

    private final AlertDialog dialog;
    private final EditText passwordEdit;
    private PasswordPromptCallback callback;

    public PasswordPromptController(Context context) {
        passwordEdit = new EditText(context);
        // Text class combined with the password variation masks the typed characters.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.password_prompt_title)
                .setMessage(R.string.password_prompt_message)
                .setView(passwordEdit)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, (d, which) -> {
                    if (callback != null) {
                        callback.onCancel();
                    }
                })
                .setNeutralButton(R.string.password_prompt_exit, (d, which) -> {
                    if (callback != null) {
                        callback.onExit();
                    }
                })
                .setOnCancelListener(d -> {
                    if (callback != null) {
                        callback.onClose();
                    }
                })
                .create();
        // Set after creation so that OK does not dismiss the prompt before the password is checked.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String password = passwordEdit.getText().toString();
            // An empty field does nothing and leaves the prompt open. Otherwise the callback gets
            // the SHA-256 hex of the password first and the typed text second.
            if (!password.isEmpty() && callback != null) {
                callback.onPasswordEntered(PasswordHasher.hash(password), password);
            }
        }));
    }

    public void setCallback(PasswordPromptCallback callback) {
        this.callback = callback;
    }

    public void show() {
        // This guard makes a second call do nothing while the prompt is already up.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void hide() {
        dialog.dismiss();
    }

    /**
     * The password was right: the field is cleared so it is not shown again next time.
     */
    public void onPasswordAccepted(String password) {
        passwordEdit.setText("");
    }
}
