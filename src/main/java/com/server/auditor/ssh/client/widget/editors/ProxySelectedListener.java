/*
 * Passes a proxy chosen in a CharsetPicker to the ProxyEditorLayout it was built with, through
 * that layout's applyProxy method.
 */
package com.server.auditor.ssh.client.widget.editors;

import com.server.auditor.ssh.client.fragments.hostedit.chooser.CharsetPicker;
import com.server.auditor.ssh.client.models.proxy.Proxy;

final class ProxySelectedListener implements CharsetPicker.CharsetSelectionListener<Proxy> {
    private final ProxyEditorLayout layout;

    ProxySelectedListener(ProxyEditorLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onSelected(Proxy proxy) {
        layout.applyProxy(proxy);
    }
}
