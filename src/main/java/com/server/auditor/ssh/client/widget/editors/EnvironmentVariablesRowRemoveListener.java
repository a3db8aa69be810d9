/*
 * Implements the adapter's OnEditListener by passing the reported row position to the layout's
 * onRemoveVariable, holding only the layout reference.
 */
package com.server.auditor.ssh.client.widget.editors;

final class EnvironmentVariablesRowRemoveListener implements EnvironmentVariablesEditorLayout.VariablesAdapter.OnEditListener
{
    private final EnvironmentVariablesEditorLayout layout;

    EnvironmentVariablesRowRemoveListener(EnvironmentVariablesEditorLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onEdit(int position) {
        layout.onRemoveVariable(position);
    }
}
