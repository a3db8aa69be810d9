/*
 * Click handler that hands every click, with the clicked view, to
 * ChainingHostsEditorLayout.onHintClick, keeping nothing but the layout reference.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

final class ChainingHostsSecondaryClickListener implements View.OnClickListener {
    private final ChainingHostsEditorLayout chainingHostsLayout;

    ChainingHostsSecondaryClickListener(ChainingHostsEditorLayout chainingHostsLayout) {
        this.chainingHostsLayout = chainingHostsLayout;
    }

    @Override
    public void onClick(View v) {
        chainingHostsLayout.onHintClick(v);
    }
}
