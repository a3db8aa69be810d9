/*
 * Forwards a click to the fragment's quick-connect handler, passing the view captured at
 * construction first and the clicked view second.
 */
package com.server.auditor.ssh.client.fragments.snippetrun;

import android.view.View;

final class QuickConnectClickListener implements View.OnClickListener {
    private final TerminalsFragment fragment;
    private final View view;

    QuickConnectClickListener(TerminalsFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        fragment.onQuickConnectClicked(view, v);
    }
}
