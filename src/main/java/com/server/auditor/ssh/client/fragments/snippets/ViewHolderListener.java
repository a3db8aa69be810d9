/*
 * A list adapter calls this so its owner can start dragging the given row.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.support.v7.widget.RecyclerView;

/**
 * Told when a row's drag handle is touched, so the row can be dragged to a new place.
 */
public interface ViewHolderListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
