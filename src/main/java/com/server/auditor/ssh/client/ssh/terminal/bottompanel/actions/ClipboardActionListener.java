/*
 * Callbacks for actions on the terminal's selected text: copy and both searches get the selection
 * and its x position, while paste gets neither.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.actions;

/**
 * Actions offered for the terminal's selected text; x is the selection's horizontal position.
 */
public interface ClipboardActionListener {
    void onCopy(int x, String selection);

    void onPaste();

    void onSearchGoogle(int x, String selection);

    void onSearchServerFault(int x, String selection);
}
