/*
 * Holds the row's views for the adapter. The constructor stores only the row view, and title and
 * checkBox start null here.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * A side panel row: the command text and its selection check box.
 */
class SnippetViewHolder extends RecyclerView.ViewHolder {
    TextView title;
    CheckBox checkBox;

    SnippetViewHolder(View itemView) {
        super(itemView);
    }
}
