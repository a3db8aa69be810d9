/*
 * A click adapter that keeps its fragment and calls the fragment's logout handler on every tap.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

/**
 * Forwards a tap on the logout button to the fragment.
 */
final class LogoutButtonClickListener implements View.OnClickListener {
    private final UserProfileFragment fragment;

    LogoutButtonClickListener(UserProfileFragment userProfileFragment) {
        fragment = userProfileFragment;
    }

    @Override
    public final void onClick(View view) {
        // The tapped view is passed through as is.
        fragment.onLogoutClicked(view);
    }
}
