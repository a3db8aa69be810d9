/*
 * Receives the key search results and hands them, together with the fragment and the progress
 * dialog shown during the search, to onSearchFinished, which dismisses the dialog and shows the
 * choice list.
 */
package com.server.auditor.ssh.client.keymanager;

import android.support.v4.app.Fragment;

import com.server.auditor.ssh.client.utils.dialogs.LoginProgressDialog;

import java.util.List;

final class SearchResultCallback implements FileListCallback {
    private final Fragment fragment;
    private final LoginProgressDialog progressDialog;

    SearchResultCallback(Fragment fragment, LoginProgressDialog progressDialog) {
        this.fragment = fragment;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onFilesFound(List files) {
        ImportKeyDialogHelper.onSearchFinished(fragment, progressDialog, files);
    }
}
