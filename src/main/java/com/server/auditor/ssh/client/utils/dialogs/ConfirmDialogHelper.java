/*
 * Shows the yes/cancel question asked before saving an item whose name is already taken, leaving
 * the save itself to the caller's listener.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.server.auditor.ssh.client.R;

public final class ConfirmDialogHelper {

    /**
     * Only static helpers; no instances are made.
     */
    private ConfirmDialogHelper() {
    }

    /**
     * Asks whether to save although an item with the same name exists; only the save button
     * reaches the listener.
     */
    public static void showDuplicateDialog(Context context, DialogInterface.OnClickListener onSaveListener) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.duplicate_dialog_title)
                .setMessage(R.string.duplicate_dialog_message)
                .setPositiveButton(R.string.duplicate_dialog_save, onSaveListener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
