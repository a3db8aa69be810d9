/*
 * A click adapter that keeps the fragment it was given and calls the fragment's AWS import handler
 * on each tap.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

/**
 * Forwards a tap on the AWS import row to the fragment.
 */
final class AwsImportClickListener implements View.OnClickListener {
    private final UserProfileFragment fragment;

    AwsImportClickListener(UserProfileFragment userProfileFragment) {
        fragment = userProfileFragment;
    }

    @Override
    public final void onClick(View view) {
        // The tapped view is passed through unchanged.
        fragment.onAwsImportClicked(view);
    }
}
