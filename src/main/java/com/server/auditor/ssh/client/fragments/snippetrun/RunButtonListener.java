/*
 * Forwards run button clicks to SnippetTargetsFragment.onRunClicked, which runs the snippet on one
 * selected session or hands several to a callback.
 */
package com.server.auditor.ssh.client.fragments.snippetrun;

import android.view.View;

final class RunButtonListener implements View.OnClickListener {
    private final SnippetTargetsFragment fragment;

    RunButtonListener(SnippetTargetsFragment targetsFragment) {
        fragment = targetsFragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onRunClicked(view);
    }
}
