/*
 * Switches between two hint views from a single call. The owner sets the views once, then calls
 * update with the list's emptiness and the current query after every change.
 */
package com.server.auditor.ssh.client.fragments;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

/**
 * Shows a list's empty view with its hint while the list has nothing, or, during a search that
 * found nothing, the search hint naming the query instead.
 */
public class EmptyStateHelper {
    private View emptyView;
    private TextView searchHintView;

    /**
     * setHintText looks up its text view inside this view, so this must be set before setHintText.
     */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    /** The hint of the empty view (its R.id.empty_hint_text). */
    public void setHintText(int hintRes) {
        ((TextView) emptyView.findViewById(R.id.empty_hint_text)).setText(hintRes);
    }

    public void setSearchHintView(TextView searchHintView) {
        this.searchHintView = searchHintView;
    }

    /**
     * Either view may be unset and is then skipped. Example: an empty list with query "db" hides
     * the empty view and shows the search hint filled with "db". A list that is not empty hides
     * both views.
     */
    public void update(boolean empty, String query) {
        boolean searching = !TextUtils.isEmpty(query);
        if (emptyView != null) {
            emptyView.setVisibility(empty && !searching ? View.VISIBLE : View.GONE);
        }
        if (searchHintView != null) {
            searchHintView.setVisibility(empty && searching ? View.VISIBLE : View.GONE);
            if (searching) {
                searchHintView.setText(searchHintView.getContext().getString(R.string.search_no_results, query));
            }
        }
    }
}
