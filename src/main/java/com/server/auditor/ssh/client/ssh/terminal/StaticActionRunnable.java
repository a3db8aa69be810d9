/*
 * A single shared Runnable, created in the static initializer, that calls the static
 * TerminalActivity.handleStaticAction each time it runs.
 */
package com.server.auditor.ssh.client.ssh.terminal;

final class StaticActionRunnable implements Runnable {
    static final Runnable instance;

    static {
        instance = new StaticActionRunnable();
    }

    private StaticActionRunnable() {
    }

    @Override
    public void run() {
        TerminalActivity.handleStaticAction();
    }
}
