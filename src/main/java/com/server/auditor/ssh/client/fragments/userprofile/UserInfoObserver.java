/*
 * A lifecycle Observer that casts each emitted value to String and passes it to the fragment.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.arch.lifecycle.Observer;

/**
 * Forwards changes of the account's username to the fragment, which redraws the subscription section.
 */
final class UserInfoObserver implements Observer {
    private final UserProfileFragment fragment;

    UserInfoObserver(UserProfileFragment userProfileFragment) {
        fragment = userProfileFragment;
    }

    @Override
    public final void onChanged(Object obj) {
        // A value that is not a String throws ClassCastException, and null is passed on as null.
        fragment.onUserInfoChanged((String) obj);
    }
}
