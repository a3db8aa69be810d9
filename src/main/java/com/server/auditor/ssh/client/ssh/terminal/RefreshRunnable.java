/*
 * Runnable that asks the terminal activity to run refreshTerminal each time it runs.
 */
package com.server.auditor.ssh.client.ssh.terminal;

final class RefreshRunnable implements Runnable {
    private final TerminalActivity activity;

    RefreshRunnable(TerminalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshTerminal();
    }
}
