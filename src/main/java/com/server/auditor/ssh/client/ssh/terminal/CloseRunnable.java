package com.server.auditor.ssh.client.ssh.terminal;

/**
 * Runs handleClose when posted.
 */
final class CloseRunnable implements Runnable {
    private final TerminalActivity$12 activity;

    CloseRunnable(TerminalActivity$12 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.handleClose();
    }
}
