/*
 * Click listener that hands every click and its view to UserProfileFragment.onSyncClicked, which
 * starts a full sync or opens the subscription screen.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

final class SyncClickListener implements View.OnClickListener {
    private final UserProfileFragment fragment;
    SyncClickListener(UserProfileFragment userProfileFragment) {
        fragment = userProfileFragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.onSyncClicked(view);
    }
}
