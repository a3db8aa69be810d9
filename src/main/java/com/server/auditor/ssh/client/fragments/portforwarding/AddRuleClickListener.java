/*
 * Holds the fragment strongly and passes the clicked view through unchanged, so the fragment's
 * handler sees which view was pressed.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.view.View;

/**
 * Forwards clicks on the add button to the rules list, which opens the editor for a new rule.
 */
final class AddRuleClickListener implements View.OnClickListener {

    private final PFRulesFragment fragment;

    AddRuleClickListener(PFRulesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onNewRuleClick(v);
    }
}
