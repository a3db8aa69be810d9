/*
 * Click listener that hands the clicked view to the fragment's openHostPicker.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.view.View;

final class ViewClickRelay implements View.OnClickListener {
    private final SftpFileFragment owner;

    ViewClickRelay(SftpFileFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.openHostPicker(view);
    }
}
