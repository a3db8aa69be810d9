/*
 * Per-row click handler built with a fixed adapter position. Each click calls the adapter's
 * onEditClick with that position and the clicked view, so each bound row needs its own instance.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

final class EnvironmentVariablesRowTapListener implements View.OnClickListener {
    private final EnvironmentVariablesEditorLayout.VariablesAdapter clickHandler;
    private final int position;

    EnvironmentVariablesRowTapListener(EnvironmentVariablesEditorLayout.VariablesAdapter clickHandler, int position) {
        this.clickHandler = clickHandler;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        clickHandler.onEditClick(position, view);
    }
}
