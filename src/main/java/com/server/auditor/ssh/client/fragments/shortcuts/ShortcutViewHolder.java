/*
 * Plain holder for both key and divider views; the adapter works on itemView directly.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ShortcutViewHolder extends RecyclerView.ViewHolder {
    public ShortcutViewHolder(View itemView) {
        super(itemView);
    }
}
