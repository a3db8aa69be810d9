/*
 * Row long-click listener that returns the adapter's answer, so a long click is consumed only when
 * SnippetsAdapter.onItemLongClick returns true.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.view.View;

final class ItemLongClickListener implements View.OnLongClickListener {
    private final SnippetsAdapter adapter;
    private final SnippetViewHolder holder;

    ItemLongClickListener(final SnippetsAdapter adapter, final SnippetViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(final View view) {
        return adapter.onItemLongClick(holder, view);
    }
}
