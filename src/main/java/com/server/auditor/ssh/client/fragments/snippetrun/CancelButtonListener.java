/*
 * Forwards clicks on the cancel button to SnippetRunFragment.onCancelClicked, which asks for
 * confirmation before any session is closed.
 */
package com.server.auditor.ssh.client.fragments.snippetrun;

import android.view.View;

final class CancelButtonListener implements View.OnClickListener {
    private final SnippetRunFragment fragment;

    CancelButtonListener(SnippetRunFragment runFragment) {
        fragment = runFragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onCancelClicked(view);
    }
}
