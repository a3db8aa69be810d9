/*
 * Checked-change listener that relays both the button and its new checked state to
 * MoshEditorLayout.onMoshCheckedChanged, holding only the layout reference.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.widget.CompoundButton;

final class MoshCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final MoshEditorLayout layout;

    MoshCheckedChangeListener(MoshEditorLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean is_checked) {
        layout.onMoshCheckedChanged(compoundButton, is_checked);
    }
}
