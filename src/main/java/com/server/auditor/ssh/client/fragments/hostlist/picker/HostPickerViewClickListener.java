/*
 * Sends clicks on the attached root view to HostPickerView.onPickerClicked, which opens the
 * chooser for the current mode.
 */
package com.server.auditor.ssh.client.fragments.hostlist.picker;

import android.view.View;

final class HostPickerViewClickListener implements View.OnClickListener {
    private final HostPickerView owner;

    HostPickerViewClickListener(HostPickerView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onPickerClicked(v);
    }
}
