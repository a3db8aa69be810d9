/*
 * Forwards a click on a rule row's close button to that row's ActiveRuleViewHolder, which passes
 * the row's current adapter position to onRuleSelected when the listener is non-null.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {

    private final PFRulesAdapter.ActiveRuleViewHolder holder;

    private final PFRulesAdapter.OnRuleActionListener listener;

    CloseClickListener(PFRulesAdapter.ActiveRuleViewHolder holder, PFRulesAdapter.OnRuleActionListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        holder.onCloseClicked(listener, v);
    }
}
