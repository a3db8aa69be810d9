/*
 * Forwards a long press on a regular row's clickable layout to SuggestionsAdapter.onItemLongClick
 * with its holder, returning whether the adapter consumed it.
 */
package com.server.auditor.ssh.client.fragments.suggestions.adapter;

import android.view.View;

final class ItemLongClickListener implements View.OnLongClickListener {

    private final SuggestionsAdapter adapter;
    private final SuggestionsAdapter.BaseViewHolder holder;

    ItemLongClickListener(SuggestionsAdapter adapter,
                                 SuggestionsAdapter.BaseViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View v) {
        return adapter.onItemLongClick(holder, v);
    }
}
