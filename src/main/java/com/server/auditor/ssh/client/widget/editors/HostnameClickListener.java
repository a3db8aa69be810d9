/*
 * Click handler that sends every click, with its view, to HostnameEditorLayout.onSearchClick,
 * holding only that layout.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

final class HostnameClickListener implements View.OnClickListener {
    private final HostnameEditorLayout layout;

    HostnameClickListener(HostnameEditorLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View view) {
        layout.onSearchClick(view);
    }
}
