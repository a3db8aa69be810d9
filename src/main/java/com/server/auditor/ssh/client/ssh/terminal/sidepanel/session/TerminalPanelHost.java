/*
 * The panel reads three things from its host: the numeric session id, the ActiveConnection object,
 * and the listener to attach to its close control.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel.session;

import android.view.View;

import com.server.auditor.ssh.client.models.ActiveConnection;

/**
 * The terminal screen as the snippets side panel sees it: the session the panel sends to and the
 * listener that closes the panel.
 */
public interface TerminalPanelHost {
    int getSessionId();

    ActiveConnection getConnection();

    View.OnClickListener getCloseClickListener();
}
