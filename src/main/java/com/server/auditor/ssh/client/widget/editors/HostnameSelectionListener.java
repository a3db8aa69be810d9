/*
 * Adapts CharsetPicker's untyped selection callback to HostnameEditorLayout. The selected item is
 * cast to ParsedUriData and passed to onConnectionSelected, so any other item type raises
 * ClassCastException.
 */
package com.server.auditor.ssh.client.widget.editors;

import com.server.auditor.ssh.client.fragments.hostedit.chooser.CharsetPicker;
import com.server.auditor.ssh.client.fragments.hostlist2.ParsedUriData;

final class HostnameSelectionListener implements CharsetPicker.CharsetSelectionListener {
    private final HostnameEditorLayout layout;

    HostnameSelectionListener(HostnameEditorLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onSelected(Object item) {
        layout.onConnectionSelected((ParsedUriData) item);
    }
}
