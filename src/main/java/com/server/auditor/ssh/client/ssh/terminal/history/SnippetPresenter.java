/*
 * Builds the snippets side panel for a terminal host and sends the chosen snippet's script to that
 * host's session. createPanel hands the fragment the session's history commands and connection
 * type, and it wires the insert and execute listeners back to this presenter. Both listener paths
 * end in executeSnippet. That method reads the "key_sidepanel_command_execute" preference to
 * choose whether a newline follows the script, then closes the panel.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.content.SharedPreferences;

import com.valmenex.terminal.session.TerminalSession;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.ListFragmentCallbacks;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.session.TerminalPanelHost;

public class SnippetPresenter {
    public ListFragmentCallbacks createPanel(TerminalPanelHost host) {
        TerminalSession session = SessionManager.getInstance().getSession(host.getSessionId());
        ActiveConnection connection = SessionManager.getInstance().getActiveConnection(host.getSessionId());

        SnippetsFragment fragment = new SnippetsFragment();

        // History and connection type are passed only when a session exists. Otherwise the
        // fragment keeps null values for both.
        if (session != null) {
            fragment.setCommands(connection.getHistoryCommands());
            fragment.setConnectionType(host.getConnection().getType());
        }

        // The fragment reads these callbacks in its onCreate, so they are set here, before the
        // fragment is added.
        fragment.setInsertCallback(new InsertSnippetListener(this, host));
        fragment.setExecuteCallback(new ExecuteSnippetListener(this, host));

        return fragment;
    }

    private void executeSnippet(SnippetItem snippet, TerminalPanelHost host) {
        // A null snippet returns early and leaves the panel open.
        if (snippet == null) {
            return;
        }

        TerminalSession terminalSession = SessionManager.getInstance().getSession(host.getSessionId());
        SharedPreferences sharedPref = AppComponent.getInstance().getSharedPreferences();

        if (terminalSession != null) {
            // The setting defaults to true. Then the trailing newline makes the session run the
            // script, and without it the script is only typed.
            if (sharedPref.getBoolean("key_sidepanel_command_execute", true)) {
                terminalSession.sendText(snippet.getScript() + '\n');
            } else {
                terminalSession.sendText(snippet.getScript());
            }
        }

        // The panel is closed even when no session was found. The click listener gets a null view.
        host.getCloseClickListener().onClick(null);
    }

    /* package */ final void onInsertSnippet(final TerminalPanelHost host,
                                             final SnippetItem snippet) {
        executeSnippet(snippet, host);
    }

    /* package */ final void onExecuteSnippet(final TerminalPanelHost host,
                                              final SnippetItem snippet) {
        executeSnippet(snippet, host);
    }
}
