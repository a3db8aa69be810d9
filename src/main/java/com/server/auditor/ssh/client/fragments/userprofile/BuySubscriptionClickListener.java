/*
 * A click adapter that keeps the fragment it was built with and calls the fragment's buy handler
 * on every tap.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

/**
 * Forwards a tap on the buy button to the fragment.
 */
final class BuySubscriptionClickListener implements View.OnClickListener {
    private final UserProfileFragment fragment;

    BuySubscriptionClickListener(UserProfileFragment userProfileFragment) {
        fragment = userProfileFragment;
    }

    @Override
    public final void onClick(View view) {
        // The tapped view is passed through unchanged.
        fragment.onBuyPremiumClicked(view);
    }
}
