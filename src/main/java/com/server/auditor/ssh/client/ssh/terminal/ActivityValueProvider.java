/*
 * Supplies the completion controller with a position by asking the terminal activity for its
 * current position on each call.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import com.valmenex.terminal.completion.CompletionController;

final class ActivityValueProvider implements  CompletionController.PositionProvider {
    private final TerminalActivity activity;

    ActivityValueProvider(TerminalActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getPosition() {
        return activity.getCurrentPosition();
    }
}
