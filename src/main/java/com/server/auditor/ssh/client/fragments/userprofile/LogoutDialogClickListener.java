/*
 * A dialog click adapter that hands every button press of the dialog to one fragment method.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.content.DialogInterface;

/**
 * Forwards both buttons of the logout dialog to the fragment.
 */
final class LogoutDialogClickListener implements DialogInterface.OnClickListener {
    private final UserProfileFragment fragment;

    LogoutDialogClickListener(UserProfileFragment userProfileFragment) {
        fragment = userProfileFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The fragment tells the buttons apart by which, so it alone decides what each one does.
        fragment.onLogoutConfirmed(dialog, which);
    }
}
