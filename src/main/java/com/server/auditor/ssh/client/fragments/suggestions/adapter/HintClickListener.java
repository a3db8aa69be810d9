/*
 * Forwards a click on a hint row to SuggestionsAdapter.onHintClick, together with the holder it
 * was built for, so the adapter can look up the row's current position.
 */
package com.server.auditor.ssh.client.fragments.suggestions.adapter;

import android.view.View;

final class HintClickListener implements View.OnClickListener {

    private final SuggestionsAdapter adapter;
    private final SuggestionsAdapter.HintViewHolder holder;

    HintClickListener(SuggestionsAdapter adapter,
                             SuggestionsAdapter.HintViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        adapter.onHintClick(holder, v);
    }
}
