/*
 * Click handler that forwards every click and its view to
 * ParentGroupEditorLayout.onSelectButtonClick, keeping only that layout.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

final class ParentGroupSecondaryClickListener implements View.OnClickListener {
    private final ParentGroupEditorLayout layout;

    ParentGroupSecondaryClickListener(ParentGroupEditorLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View view) {
        layout.onSelectButtonClick(view);
    }
}
