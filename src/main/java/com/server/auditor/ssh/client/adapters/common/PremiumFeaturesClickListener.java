/*
 * Stateless shared click handler, reachable only through INSTANCE, that opens the premium features
 * list from the clicked view's context.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

final class PremiumFeaturesClickListener implements View.OnClickListener {

    static final View.OnClickListener INSTANCE = new PremiumFeaturesClickListener();

    private PremiumFeaturesClickListener() {
    }

    @Override
    public void onClick(View v) {
        SyncPanelViewHolder.onPremiumFeaturesClick(v);
    }
}
