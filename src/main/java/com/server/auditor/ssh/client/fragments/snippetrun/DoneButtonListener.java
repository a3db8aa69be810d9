/*
 * Forwards clicks on the done button to SnippetRunFragment.onDoneClicked, which finishes the
 * hosting activity only while the fragment is attached.
 */
package com.server.auditor.ssh.client.fragments.snippetrun;

import android.view.View;

final class DoneButtonListener implements View.OnClickListener {
    private final SnippetRunFragment fragment;

    DoneButtonListener(SnippetRunFragment runFragment) {
        fragment = runFragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onDoneClicked(view);
    }
}
