/*
 * Click handler that hands every click, with the clicked view, to
 * ChainingHostsEditorLayout.onButtonClick, keeping nothing but the layout reference.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

final class ChainingHostsTertiaryClickListener implements View.OnClickListener {
    private final ChainingHostsEditorLayout chainingHostsLayout;

    ChainingHostsTertiaryClickListener(ChainingHostsEditorLayout chainingHostsLayout) {
        this.chainingHostsLayout = chainingHostsLayout;
    }

    @Override
    public void onClick(View v) {
        chainingHostsLayout.onButtonClick(v);
    }
}
