/*
 * Coordinates the two panes of the browser. It forwards activity results to every added pane,
 * opens the permission and rename dialogs, and runs one copy at a time from a pane to the other
 * pane's controller. The progressDialog field doubles as the busy flag. sendFiles creates it, and
 * only clearProgressDialog or resetTransfer clear it. The panes must therefore call one of those
 * when a copy ends, or every later copy is only marked pending.
 */
package com.server.auditor.ssh.client.sftp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.jcraft.jsch.SftpProgressMonitor;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.sftp.dialogs.SftpDialogs;
import com.server.auditor.ssh.client.sftp.fragments.SftpFileFragment;
import com.valmenex.terminal.transport.common.files.RemoteFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The file actions of the two-pane browser: permissions, rename, and copies of the chosen entries
 * from one pane into the other's folder with a progress dialog. Activity results the browser gets
 * are handed to both panes.
 */
public class ActivityResultDispatcher {

    private final Fragment owner;
    private final SftpDialogs dialogs = new SftpDialogs();
    /**
     * The list must hold the two panes, because otherPane looks only at indexes 0 and 1.
     */
    private List<Fragment> panes = new ArrayList<>();
    private ProgressDialog progressDialog;
    private boolean sendPending;

    public ActivityResultDispatcher(Fragment owner) {
        this.owner = owner;
    }

    public void setPanes(List<Fragment> panes) {
        this.panes = panes;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Fragment pane : panes) {
            if (pane.isAdded()) {
                pane.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private SftpFileFragment otherPane(SftpFileFragment pane) {
        // The comparison is by identity. The first pane gets the second, and any other pane, even
        // one not in the list, gets the first.
        return (SftpFileFragment) (panes.get(0) == pane ? panes.get(1) : panes.get(0));
    }

    public void editPermissions(SftpFileFragment pane, RemoteFile file) {
        dialogs.showPermissionsDialog(pane, file);
    }

    public void rename(SftpFileFragment pane, String name) {
        pane.showRenameDialog(name);
    }

    /** A file is opened by copying it to the other pane, after asking. */
    public void openFile(final SftpFileFragment pane, final RemoteFile file) {
        dialogs.createInputDialog(pane, R.string.sftp_remote_file_action_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendFiles(pane, Collections.singletonList(file));
            }
        }, null, null);
    }

    /**
     * Copies the entries into the other pane's folder. While a copy runs, a new one waits for it
     * (isSendPending) and the pane sends its latest choice when it ends.
     */
    public void sendFiles(SftpFileFragment pane, List<RemoteFile> files) {
        SftpController target = otherPane(pane).getSftpController();
        // Nothing starts while either side has no controller yet, for example before its
        // connection completes. sendPending is left as it was in that case.
        if (pane.getSftpController() == null || target == null) {
            return;
        }
        // A non-null dialog means a copy is running. This call's files are not kept; only the flag
        // is set.
        if (progressDialog != null) {
            sendPending = true;
            return;
        }
        sendPending = false;
        progressDialog = new ProgressDialog(pane.getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(pane.getString(R.string.sftp_copying));
        progressDialog.setCancelable(false);
        progressDialog.setMax(100);
        progressDialog.show();
        // The copy runs on the source controller's worker thread. The monitor posts each
        // percentage back to the main thread.
        pane.getSftpController().sendFiles(files, target, new ProgressMonitor(progressDialog));
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public void clearProgressDialog() {
        progressDialog = null;
    }

    public boolean isSendPending() {
        return sendPending;
    }

    /** A copy ended: the other pane lists its folder again. */
    public void finishSend(SftpFileFragment pane) {
        SftpFileFragment target = otherPane(pane);
        // Setting the mode the pane already has is what makes the target pane list its folder
        // again.
        target.setShowMode(target.getShowMode());
    }

    public void resetTransfer() {
        sendPending = false;
        progressDialog = null;
    }

    public void finishReceive(SftpFileFragment pane) {
        pane.setShowMode(pane.getShowMode());
    }

    /** Shows a transfer's progress, in percent of each file, in the dialog. */
    private static final class ProgressMonitor implements SftpProgressMonitor {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final ProgressDialog dialog;
        private long max;
        /**
         * done adds up the bytes passed to count and is reset by init, so the percentage starts
         * over for each file.
         */
        private long done;

        ProgressMonitor(ProgressDialog dialog) {
            this.dialog = dialog;
        }

        private void show(final int percent) {
            main.post(() -> dialog.setProgress(percent));
        }

        @Override
        public void init(int op, String src, String dest, long max) {
            this.max = max;
            done = 0;
            show(0);
        }

        @Override
        public boolean count(long count) {
            done += count;
            // For example, max 2000 with 500 bytes counted gives 25. A size of zero or less shows
            // 0, which avoids dividing by zero. Returning true lets the transfer go on.
            show(max > 0 ? (int) (done * 100 / max) : 0);
            return true;
        }

        @Override
        public void end() {
            show(100);
        }
    }
}
