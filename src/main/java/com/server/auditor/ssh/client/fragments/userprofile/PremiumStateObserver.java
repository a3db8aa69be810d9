/*
 * Forwards each observed change to UserProfileFragment.onSubscriptionStatusChanged, casting the
 * raw value to Boolean, so the fragment refreshes only when the value is true.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.arch.lifecycle.Observer;

final class PremiumStateObserver implements Observer {
    private final UserProfileFragment fragment;
    PremiumStateObserver(UserProfileFragment userProfileFragment) {
        fragment = userProfileFragment;
    }

    @Override
    public final void onChanged(Object obj) {
        fragment.onSubscriptionStatusChanged((Boolean) obj);
    }
}
