/*
 * A lifecycle Observer that unboxes each emitted value as a Boolean and passes it to the fragment.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.arch.lifecycle.Observer;

/**
 * Forwards premium state changes to the fragment, which redraws the subscription section.
 */
final class PremiumStatusObserver implements Observer {
    private final UserProfileFragment fragment;

    PremiumStatusObserver(UserProfileFragment userProfileFragment) {
        fragment = userProfileFragment;
    }

    @Override
    public final void onChanged(Object obj) {
        // The value is cast, not checked. A non-Boolean throws ClassCastException, and null
        // reaches the fragment as null.
        fragment.onPremiumStateChanged((Boolean) obj);
    }
}
