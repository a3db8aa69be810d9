/*
 * Click handler that hands every click, with the clicked view, to
 * ChainingHostsEditorLayout.onIconClick, keeping nothing but the layout reference.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

final class ChainingHostsPrimaryClickListener implements View.OnClickListener {
    private final ChainingHostsEditorLayout chainingHostsLayout;

    ChainingHostsPrimaryClickListener(ChainingHostsEditorLayout chainingHostsLayout) {
        this.chainingHostsLayout = chainingHostsLayout;
    }

    @Override
    public void onClick(View v) {
        chainingHostsLayout.onIconClick(v);
    }
}
