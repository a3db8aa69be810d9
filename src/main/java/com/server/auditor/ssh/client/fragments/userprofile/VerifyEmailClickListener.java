package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

/**
 * Forwards a tap on the e-mail verification row to the fragment.
 */
final class VerifyEmailClickListener implements View.OnClickListener {
    private final UserProfileFragment fragment;

    VerifyEmailClickListener(UserProfileFragment userProfileFragment) {
        fragment = userProfileFragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.onVerifyEmailClicked(view);
    }
}
