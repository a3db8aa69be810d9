/*
 * Click listener that forwards a tap on the run button to the hosts selection fragment, which
 * collects the selected host ids.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.view.View;

final class RunClickListener implements View.OnClickListener {
    private final SnippetHostsSelectionFragment fragment;

    RunClickListener(SnippetHostsSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onRunClicked(v);
    }
}
