/*
 * Reuses the snippet list page and changes only the loader's source and the tab title.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import com.server.auditor.ssh.client.R;

import java.util.List;

/**
 * Side panel page listing the shell commands typed in the session, read again on every refresh.
 */
public class CommandHistoryFragment extends SnippetListFragment {
    private List<String> commands;

    /** The session's command list, which the session keeps adding to. */
    public void setCommands(List<String> commands) {
        this.commands = commands;
    }

    @Override
    protected SnippetLoaderBase createLoader() {
        // The lambda reads the field at each load, so a later setCommands call, or entries added
        // to the list, appear on the next refresh.
        return new SnippetListLoader(getContext(), () -> commands);
    }

    @Override
    public int getTitleResId() {
        return R.string.side_panel_history_tab;
    }

    /** Where the loader reads the commands from. */
    interface HistoryCommandSource {
        List<String> getCommands();
    }
}
