/*
 * Passes each row selection from a completion table to handleRowSelected, along with the string
 * value and session given at construction. This lets a separate listener carry each value and
 * session pair.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionTable;

final class SessionIndexListener implements CompletionTable.RowSelectionListener {
    private final TerminalActivity.CompletionCallbacks activity;
    private final String value;
    private final TerminalSession session;


    SessionIndexListener(TerminalActivity.CompletionCallbacks activity, String value, TerminalSession se) {
        this.activity = activity;
        this.value = value;
        this.session = se;
    }

    @Override
    public void onRowSelected(int index) {
        activity.handleRowSelected(value, session, index);
    }
}
