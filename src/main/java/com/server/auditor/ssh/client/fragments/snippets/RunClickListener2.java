/*
 * Relays a click on the run button to PortKnockingTargetFragment.onRunClick, which starts
 * execution on the selected hosts.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.view.View;

final class RunClickListener2 implements View.OnClickListener {

    private final PortKnockingTargetFragment fragment;

    RunClickListener2(PortKnockingTargetFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onRunClick(v);
    }
}
