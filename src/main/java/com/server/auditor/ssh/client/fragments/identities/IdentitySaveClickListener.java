/*
 * Saves a model built before the duplicate dialog opened; a click passes it to
 * IdentityCreateFragment.onSaveConfirmed.
 */
package com.server.auditor.ssh.client.fragments.identities;

import android.content.DialogInterface;

import com.server.auditor.ssh.client.database.models.IdentityDBModel;

final class IdentitySaveClickListener implements DialogInterface.OnClickListener {
    private final IdentityCreateFragment owner;
    private final IdentityDBModel model;

    IdentitySaveClickListener(IdentityCreateFragment owner, IdentityDBModel model) {
        this.owner = owner;
        this.model = model;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.onSaveConfirmed(model, dialog, which);
    }
}
