/*
 * Forwards taps on the done view to the owning SnippetExecutionFragment, which then pops the
 * fragment back stack.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.view.View;

final class DoneClickListener implements View.OnClickListener {
    private final SnippetExecutionFragment fragment;

    DoneClickListener(SnippetExecutionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onDoneClick(view);
    }
}
