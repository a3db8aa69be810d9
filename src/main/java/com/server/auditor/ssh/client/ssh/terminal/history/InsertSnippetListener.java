/*
 * Action listener that routes a snippet chosen in the side panel to
 * SnippetPresenter.onInsertSnippet. It binds the presenter to the terminal panel host it was
 * created for, so the snippet's script goes to that host's session.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SnippetActionListener;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.session.TerminalPanelHost;

final class InsertSnippetListener implements SnippetActionListener {
    private final SnippetPresenter presenter;
    private final TerminalPanelHost target;

    InsertSnippetListener(final SnippetPresenter presenter, final TerminalPanelHost target) {
        this.presenter = presenter;
        this.target = target;
    }

    @Override
    public void onSnippetSelected(final SnippetItem snippetItem) {
        presenter.onInsertSnippet(target, snippetItem);
    }
}
