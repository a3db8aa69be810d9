/*
 * Shows the server's reason for refusing a sync and offers a full reload. The reload runs only
 * when the positive button is tapped; cancel just closes the dialog.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest;

/**
 * Shows why the server refused a sync and offers to reload the data: the rows the server has are
 * taken again as it keeps them.
 */
public class BadRequestHandler {

    private final Activity activity;

    public BadRequestHandler(Activity activity) {
        this.activity = activity;
    }

    public void handle(BulkBadRequest error, SyncServiceHelper syncServiceHelper) {
        // With a null error or an empty detail, the generic message is shown instead.
        String detail = error == null ? null : error.getDetail();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.sync_refused_title)
                .setMessage(TextUtils.isEmpty(detail) ? activity.getString(R.string.sync_refused_message) : detail)
                .setPositiveButton(R.string.sync_reload_data, (dialog, which) -> syncServiceHelper.reloadAllData(true))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
