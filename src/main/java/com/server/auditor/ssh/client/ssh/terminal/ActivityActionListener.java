/*
 * Forwards the selection handler's finish callback to the terminal activity's
 * handleSelectionActionFinished.
 */
package com.server.auditor.ssh.client.ssh.terminal;

final class ActivityActionListener implements SelectionActionHandler.OnFinishedListener {
    private final TerminalActivity activity;

    ActivityActionListener(TerminalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFinished() {
        this.activity.handleSelectionActionFinished();
    }
}
