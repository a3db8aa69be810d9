/*
 * Forwards clicks on the host picker's root view to its HostPickerController, which shows or hides
 * the chooser.
 */
package com.server.auditor.ssh.client.fragments.hostlist.picker;

import android.view.View;

final class ControllerClickListener implements View.OnClickListener {
    private final HostPickerController owner;

    ControllerClickListener(HostPickerController owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onPickerClicked(v);
    }
}
