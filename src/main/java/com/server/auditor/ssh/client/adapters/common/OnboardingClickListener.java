/*
 * Click handler for the promo header that hands the click to the view holder, which opens the
 * onboarding screen.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

final class OnboardingClickListener implements View.OnClickListener {

    private final SyncPanelViewHolder viewHolder;

    OnboardingClickListener(SyncPanelViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public void onClick(View v) {
        viewHolder.onOnboardingClick(v);
    }
}
