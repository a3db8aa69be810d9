/*
 * Forwards clicks on the rule-type row to the fragment, which opens the rule-type popup anchored
 * to its title view.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.view.View;

final class RuleTypeClickListener implements View.OnClickListener {

    private final PortForwardingFragment fragment;

    RuleTypeClickListener(PortForwardingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.showRuleTypePopup(v);
    }
}
