/*
 * Forwards floating-button clicks to initRecyclerView, which opens the identity create screen.
 */
package com.server.auditor.ssh.client.fragments.identities;

import android.view.View;

final class IdentityFabClickListener implements View.OnClickListener {
    private final IdentityListFragment owner;

    IdentityFabClickListener(IdentityListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.initRecyclerView(view);
    }
}
