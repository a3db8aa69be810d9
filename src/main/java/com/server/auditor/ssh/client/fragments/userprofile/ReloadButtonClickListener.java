/*
 * A click adapter that holds a fragment reference and calls the fragment's reload handler on every
 * tap.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

/**
 * Forwards a tap on the reload button to the fragment.
 */
final class ReloadButtonClickListener implements View.OnClickListener {
    private final UserProfileFragment fragment;

    ReloadButtonClickListener(UserProfileFragment userProfileFragment) {
        fragment = userProfileFragment;
    }

    @Override
    public final void onClick(View view) {
        // The tapped view is passed through unchanged.
        fragment.onReloadButtonClicked(view);
    }
}
