/*
 * Forwards keyboard editor actions from a text field to BaseLoginFragment.handleEditorAction and
 * returns its answer, so a true result marks the action as consumed.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.view.KeyEvent;
import android.widget.TextView;

final class EditorActionForwarder implements TextView.OnEditorActionListener {
    private final BaseLoginFragment fragment;

    EditorActionForwarder(BaseLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return fragment.handleEditorAction(v, actionId, event);
    }
}
