/*
 * Forwards a click at a given position to handleKeyClick, together with the item list given at
 * construction. The handler can then resolve which entry of that list was clicked.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup.MoreKeysPopup;

import java.util.ArrayList;

final class KeyboardItemListener implements MoreKeysPopup.OnKeyClickListener {
    private final TerminalActivity.MoreKeysHandler activity;
    private final ArrayList items;

    KeyboardItemListener(TerminalActivity.MoreKeysHandler activity, ArrayList i) {
        this.activity = activity;
        this.items = i;
    }

    @Override
    public void onClick(int position) {
        activity.handleKeyClick(items, position);
    }
}
