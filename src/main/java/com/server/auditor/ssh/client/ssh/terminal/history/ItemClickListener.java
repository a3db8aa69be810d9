/*
 * Row click listener that passes the click to SnippetsAdapter.onItemClick along with its holder,
 * so the adapter can resolve the row's current position.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.view.View;

final class ItemClickListener implements View.OnClickListener {
    private final SnippetsAdapter adapter;
    private final SnippetViewHolder holder;

    ItemClickListener(final SnippetsAdapter adapter, final SnippetViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(final View view) {
        adapter.onItemClick(holder, view);
    }
}
