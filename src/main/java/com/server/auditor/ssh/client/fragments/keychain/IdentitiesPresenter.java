/*
 * Resolves identity ids through the identity database adapter and turns them into edits or
 * deletions. editIdentity loads one model and passes its converted Identity to the subclass hook.
 * deleteIdentities looks up each id, hands the models it finds to the identity API adapter for
 * deletion, then starts one full sync for the whole batch.
 */
package com.server.auditor.ssh.client.fragments.keychain;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.fragments.identities.KeyCallback;
import com.server.auditor.ssh.client.models.Identity;

/**
 * The keychain list's identity actions on the stored identities: an identity to edit goes to
 * onIdentityClicked, deleted identities are marked for sync and a sync starts.
 */
public abstract class IdentitiesPresenter implements KeyCallback {

    private final IdentityDBAdapter identityDBAdapter;

    /** The identities' keys are read by the identity models themselves, not through the key adapter. */
    public IdentitiesPresenter(SshKeyDBAdapter sshKeyDBAdapter, IdentityDBAdapter identityDBAdapter) {
        this.identityDBAdapter = identityDBAdapter;
    }

    public abstract void onIdentityClicked(long id, Identity identity);

    @Override
    public void editIdentity(long id) {
        IdentityDBModel model = identityDBAdapter.getItemByLocalId(id);
        // An id with no stored row is dropped silently, and the hook is never called.
        if (model != null) {
            onIdentityClicked(id, model.convertToIdentity());
        }
    }

    @Override
    public void deleteIdentities(long[] ids) {
        for (long id : ids) {
            // The -1 marker skips the lookup. Ids with no stored row are skipped as well.
            IdentityDBModel model = id == -1 ? null : identityDBAdapter.getItemByLocalId(id);
            if (model != null) {
                AppComponent.getInstance().getIdentityApiAdapter().deleteItem(model);
            }
        }
        // Runs once after the loop, even when every id was skipped or the array is empty.
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
    }
}
