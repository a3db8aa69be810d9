/*
 * Forwards the positive button of the cancel confirmation dialog to
 * SnippetRunFragment.onCancelConfirmed. The dialog and button index pass through unchanged, and
 * nothing downstream reads them.
 */
package com.server.auditor.ssh.client.fragments.snippetrun;

import android.content.DialogInterface;

final class CancelConfirmListener implements DialogInterface.OnClickListener {
    private final SnippetRunFragment fragment;

    CancelConfirmListener(SnippetRunFragment runFragment) {
        fragment = runFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.onCancelConfirmed(dialog, which);
    }
}
