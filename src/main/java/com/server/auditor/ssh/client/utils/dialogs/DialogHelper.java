/*
 * Fills the builder it wraps with the title and message of an account dialog and hands the same
 * builder back, so the caller can add buttons before showing it.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;

import com.server.auditor.ssh.client.R;

/**
 * Fills a dialog builder with the text of one of the account messages; the caller adds the
 * buttons and shows it.
 */
public class DialogHelper {

    private final AlertDialog.Builder builder;

    public DialogHelper(AlertDialog.Builder builder) {
        this.builder = builder;
    }

    /**
     * The server refuses logins for a while after too many failed attempts.
     */
    public AlertDialog.Builder buildAuthBlockedDialog() {
        // Returns the wrapped builder itself, not a copy, so the caller's chained calls act on it.
        return builder.setTitle(R.string.auth_blocked_title).setMessage(R.string.auth_blocked_message);
    }
}
