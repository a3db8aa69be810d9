/*
 * Exit callback attached to a session before its startup snippet is sent. Each pending text string
 * goes to the listener's setSessionId, which parses it into a numeric session id.
 */
package com.server.auditor.ssh.client.ssh;

import com.valmenex.terminal.session.ExitCallback;

final class StartupSnippetListener implements ExitCallback {
    private final ConnectionLauncher.ConnectionSessionListener listener;

    StartupSnippetListener(ConnectionLauncher.ConnectionSessionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPendingText(String arg) {
        listener.setSessionId(arg);
    }
}
