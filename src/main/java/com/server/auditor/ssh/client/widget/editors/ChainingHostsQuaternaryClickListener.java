/*
 * Click handler that hands every click, with the clicked view, to
 * ChainingHostsEditorLayout.onRootClick, keeping nothing but the layout reference.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

final class ChainingHostsQuaternaryClickListener implements View.OnClickListener {
    private final ChainingHostsEditorLayout chainingHostsLayout;

    ChainingHostsQuaternaryClickListener(ChainingHostsEditorLayout chainingHostsLayout) {
        this.chainingHostsLayout = chainingHostsLayout;
    }

    @Override
    public void onClick(View v) {
        chainingHostsLayout.onRootClick(v);
    }
}
