/*
 * Forwards a long press on a hint row to SuggestionsAdapter.onHintLongClick with its holder; the
 * adapter's result tells the view whether the press was consumed.
 */
package com.server.auditor.ssh.client.fragments.suggestions.adapter;

import android.view.View;

final class HintLongClickListener implements View.OnLongClickListener {

    private final SuggestionsAdapter adapter;
    private final SuggestionsAdapter.HintViewHolder holder;

    HintLongClickListener(SuggestionsAdapter adapter,
                                 SuggestionsAdapter.HintViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View v) {
        return adapter.onHintLongClick(holder, v);
    }
}
