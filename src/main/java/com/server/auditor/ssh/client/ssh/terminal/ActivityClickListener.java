/*
 * Forwards every click on a view it is attached to, with the view, to the activity's handleClick.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.view.View;

final class ActivityClickListener implements View.OnClickListener {
    private final TerminalActivity activity;

    ActivityClickListener(TerminalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.handleClick(view);
    }
}
