/*
 * Forwards a click on a regular row's clickable layout to SuggestionsAdapter.onItemClick with its
 * holder, so the adapter resolves the position at click time.
 */
package com.server.auditor.ssh.client.fragments.suggestions.adapter;

import android.view.View;

final class ItemClickListener implements View.OnClickListener {

    private final SuggestionsAdapter adapter;
    private final SuggestionsAdapter.BaseViewHolder holder;

    ItemClickListener(SuggestionsAdapter adapter,
                             SuggestionsAdapter.BaseViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        adapter.onItemClick(holder, v);
    }
}
