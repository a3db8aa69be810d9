/*
 * Sends clicks on the SSH and Telnet section headers to HostEditBaseFragment.onHeadClick, which
 * toggles the matching checkbox.
 */
package com.server.auditor.ssh.client.fragments.hostedit;

import android.view.View;

final class HeadClickListener implements View.OnClickListener {

    private final HostEditBaseFragment fragment;

    HeadClickListener(HostEditBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onHeadClick(v);
    }
}
