/*
 * A click adapter that keeps its fragment and calls the fragment's renewal-time handler on every
 * tap.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

/**
 * Forwards a tap on the time left to the fragment.
 */
final class RenewalTimeClickListener implements View.OnClickListener {
    private final UserProfileFragment fragment;

    RenewalTimeClickListener(UserProfileFragment userProfileFragment) {
        fragment = userProfileFragment;
    }

    @Override
    public final void onClick(View view) {
        // The tapped view is passed through as is.
        fragment.onRenewalTimeClicked(view);
    }
}
