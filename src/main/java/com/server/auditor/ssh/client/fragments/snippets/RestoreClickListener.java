/*
 * Click listener that forwards a tap on the restore button, with the tapped view, to the hosts
 * selection fragment, which flips that view's parent switcher.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.view.View;

final class RestoreClickListener implements View.OnClickListener {
    private final SnippetHostsSelectionFragment fragment;

    RestoreClickListener(SnippetHostsSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onRestoreClicked(v);
    }
}
