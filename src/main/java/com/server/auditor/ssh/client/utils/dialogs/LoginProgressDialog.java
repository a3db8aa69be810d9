/*
 * Wraps a ProgressDialog shown while an account request runs. It is created fully configured, then
 * shown and dismissed through the wrapper.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The spinner shown while an account request runs.
 */
public class LoginProgressDialog {

    private final ProgressDialog dialog;

    public LoginProgressDialog(Context context, String message) {
        // The short form has an empty title and cannot be cancelled.
        this(context, "", message, false);
    }

    public LoginProgressDialog(Context context, String title, String message, boolean cancelable) {
        dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // An indeterminate spinner, because the request reports no progress.
        dialog.setIndeterminate(true);
        // When not cancelable, the back key and outside taps leave it open, so the caller must
        // dismiss it.
        dialog.setCancelable(cancelable);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
