package com.server.auditor.ssh.client.sftp.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

/**
 * RecyclerView adapter that keeps which positions are selected; any selection puts the list in
 * selection mode.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final SparseBooleanArray selectedPositions = new SparseBooleanArray();

    public boolean isItemSelected(int position) {
        return selectedPositions.get(position);
    }

    public boolean isSelectionMode() {
        return selectedPositions.size() > 0;
    }

    public void clearSelection() {
        selectedPositions.clear();
        notifyDataSetChanged();
    }
}
