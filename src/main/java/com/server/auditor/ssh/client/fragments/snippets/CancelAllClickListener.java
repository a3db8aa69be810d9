/*
 * Forwards taps on the cancel-all button to the owning SnippetExecutionFragment, which then stops
 * every host that is still knocking.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.view.View;

final class CancelAllClickListener implements View.OnClickListener {
    private final SnippetExecutionFragment fragment;

    CancelAllClickListener(SnippetExecutionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onCancelAllClick(view);
    }
}
