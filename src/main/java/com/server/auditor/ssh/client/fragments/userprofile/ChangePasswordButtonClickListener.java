/*
 * A click adapter that holds a fragment reference and calls the fragment's change-password handler
 * on every tap.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

/**
 * Forwards a tap on the change password button to the fragment.
 */
final class ChangePasswordButtonClickListener implements View.OnClickListener {
    private final UserProfileFragment fragment;

    ChangePasswordButtonClickListener(UserProfileFragment userProfileFragment) {
        fragment = userProfileFragment;
    }

    @Override
    public final void onClick(View view) {
        // The tapped view is passed through as is.
        fragment.onChangePasswordClicked(view);
    }
}
