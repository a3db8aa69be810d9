/*
 * A click adapter that keeps its fragment and calls the fragment's progress-bar handler on every
 * tap.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

/**
 * Forwards a tap on the subscription progress bar to the fragment.
 */
final class ProgressBarClickListener implements View.OnClickListener {
    private final UserProfileFragment fragment;

    ProgressBarClickListener(UserProfileFragment userProfileFragment) {
        fragment = userProfileFragment;
    }

    @Override
    public final void onClick(View view) {
        // The tapped view is passed through unchanged.
        fragment.onProgressBarClicked(view);
    }
}
