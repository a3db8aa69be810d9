/*
 * Click handler that passes every click and its view to
 * EnvironmentVariablesEditorLayout.onAddClick, holding only that layout reference.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

final class EnvironmentVariablesClickListener implements View.OnClickListener {
    private final EnvironmentVariablesEditorLayout layout;

    EnvironmentVariablesClickListener(EnvironmentVariablesEditorLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View view) {
        layout.onAddClick(view);
    }
}
