/*
 * Click handler that forwards every click and its view to
 * ParentGroupEditorLayout.onClearButtonClick, keeping only that layout.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

final class ParentGroupTertiaryClickListener implements View.OnClickListener {
    private final ParentGroupEditorLayout layout;

    ParentGroupTertiaryClickListener(ParentGroupEditorLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        layout.onClearButtonClick(v);
    }
}
