/*
 * A dialog click adapter that binds a fragment and a CheckBox, then passes both with every button
 * press.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.content.DialogInterface;
import android.widget.CheckBox;

/**
 * Forwards both buttons of the reload dialog to the fragment, with the dialog's sync-keys box.
 */
final class ReloadDialogClickListener implements DialogInterface.OnClickListener {
    private final UserProfileFragment fragment;
    /**
     * The box is held by reference, so whatever state it has when a button is pressed is what the
     * fragment receives.
     */
    private final CheckBox checkBox;

    ReloadDialogClickListener(UserProfileFragment userProfileFragment, CheckBox checkBox) {
        fragment = userProfileFragment;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        fragment.onReloadConfirmed(checkBox, dialog, which);
    }
}
