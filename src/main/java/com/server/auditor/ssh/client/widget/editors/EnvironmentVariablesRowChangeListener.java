/*
 * Implements the adapter's OnRemoveListener by passing the reported row position to the layout's
 * onEditVariable, and keeps nothing else.
 */
package com.server.auditor.ssh.client.widget.editors;

final class EnvironmentVariablesRowChangeListener implements EnvironmentVariablesEditorLayout.VariablesAdapter.OnRemoveListener {
    private final EnvironmentVariablesEditorLayout layout;

    EnvironmentVariablesRowChangeListener(EnvironmentVariablesEditorLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onRemove(int position) {
        layout.onEditVariable(position);
    }
}
