/*
 * Routes the import-way dialog's OK button to onImportWaySelected on the helper that built the
 * dialog, since that helper holds the selected index.
 */
package com.server.auditor.ssh.client.keymanager;

import android.content.DialogInterface;

final class ImportWayClickListener implements DialogInterface.OnClickListener {
    private final ImportKeyDialogHelper dialogHelper;

    ImportWayClickListener(ImportKeyDialogHelper dialogHelper) {
        this.dialogHelper = dialogHelper;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialogHelper.onImportWaySelected(dialog, which);
    }
}
