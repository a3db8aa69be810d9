/*
 * A click adapter that binds a fragment and a LayoutInflater at construction and hands both to the
 * fragment's username handler on every tap.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.LayoutInflater;
import android.view.View;

/**
 * Forwards a tap on the change username button to the fragment, with the inflater of its dialog.
 */
final class ChangeUsernameClickListener implements View.OnClickListener {
    private final UserProfileFragment fragment;
    /**
     * The inflater is captured once, and every tap reuses this same instance.
     */
    private final LayoutInflater inflater;

    ChangeUsernameClickListener(UserProfileFragment userProfileFragment, LayoutInflater inflater) {
        fragment = userProfileFragment;
        this.inflater = inflater;
    }

    @Override
    public final void onClick(View view) {
        fragment.onChangeUsernameClicked(inflater, view);
    }
}
