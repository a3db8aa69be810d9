/*
 * Runnable that calls handleClose on the more-keys handler given at construction whenever it runs.
 */
package com.server.auditor.ssh.client.ssh.terminal;

final class CloseRunnable implements Runnable {
    private final TerminalActivity.MoreKeysHandler activity;

    CloseRunnable(TerminalActivity.MoreKeysHandler activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.handleClose();
    }
}
