/*
 * Click handler that forwards every click and its view to ParentGroupEditorLayout.onLayoutClick,
 * keeping only that layout.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

final class ParentGroupClickListener implements View.OnClickListener {
    private final ParentGroupEditorLayout layout;

    ParentGroupClickListener(ParentGroupEditorLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View view) {
        layout.onLayoutClick(view);
    }
}
