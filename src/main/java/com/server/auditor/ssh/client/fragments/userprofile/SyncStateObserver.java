/*
 * Observer for the sync-in-progress flag that casts each value to Boolean and passes it to
 * UserProfileFragment.onSyncTimeChanged, which redraws the sync status text.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.arch.lifecycle.Observer;

final class SyncStateObserver implements Observer {
    private final UserProfileFragment fragment;

    SyncStateObserver(UserProfileFragment userProfileFragment) {
        fragment = userProfileFragment;
    }

    @Override
    public final void onChanged(Object obj) {
        fragment.onSyncTimeChanged((Boolean) obj);
    }
}
