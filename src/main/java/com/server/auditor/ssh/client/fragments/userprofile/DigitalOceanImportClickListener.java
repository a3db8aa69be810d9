/*
 * A click adapter that holds a fragment reference and calls the fragment's DigitalOcean import
 * handler on every tap.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

/**
 * Forwards a tap on the DigitalOcean import row to the fragment.
 */
final class DigitalOceanImportClickListener implements View.OnClickListener {
    private final UserProfileFragment fragment;

    DigitalOceanImportClickListener(UserProfileFragment userProfileFragment) {
        fragment = userProfileFragment;
    }

    @Override
    public final void onClick(View view) {
        // The tapped view is passed through unchanged.
        fragment.onDigitalOceanImportClicked(view);
    }
}
