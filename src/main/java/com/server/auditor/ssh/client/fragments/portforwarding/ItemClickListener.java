/*
 * Forwards a click on a rule row's progress view to that row's ActiveRuleViewHolder, which passes
 * the row's current adapter position to onRuleSelected when the listener is non-null.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.view.View;

final class ItemClickListener implements View.OnClickListener {

    private final PFRulesAdapter.ActiveRuleViewHolder holder;

    private final PFRulesAdapter.OnRuleActionListener listener;

    ItemClickListener(PFRulesAdapter.ActiveRuleViewHolder holder, PFRulesAdapter.OnRuleActionListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        holder.onItemClicked(listener, v);
    }
}
