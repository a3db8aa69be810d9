/*
 * Runnable that asks the terminal activity to run updateTerminal each time it runs.
 */
package com.server.auditor.ssh.client.ssh.terminal;

final class RedrawRunnable implements Runnable {
    private final TerminalActivity activity;

    RedrawRunnable(TerminalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateTerminal();
    }
}
