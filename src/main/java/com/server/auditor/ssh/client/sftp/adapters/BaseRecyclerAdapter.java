/*
 * Subclasses supply the rows. This base keeps the selection in a SparseBooleanArray keyed by
 * adapter position and stores only selected positions, so the array's size is the selection count.
 */
package com.server.auditor.ssh.client.sftp.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter that keeps which positions are selected; any selection puts the list in
 * selection mode.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Keyed by position, not by item, so inserting or removing rows leaves the stored positions as
     * they were.
     */
    private final SparseBooleanArray selectedPositions = new SparseBooleanArray();

    public boolean isSelected(int position) {
        // A position never stored reads as false.
        return selectedPositions.get(position);
    }

    public boolean isSelectionMode() {
        return selectedPositions.size() > 0;
    }

    /** Selects the position, or unselects it when it was selected, and redraws its row. */
    public void toggleSelection(int position) {
        // The entry is deleted rather than set to false, which keeps the array's size equal to the
        // number of selected rows; isSelectionMode and getSelectedItemCount rely on that.
        if (isSelected(position)) {
            selectedPositions.delete(position);
        } else {
            selectedPositions.put(position, true);
        }
        notifyItemChanged(position);
    }

    public int getSelectedItemCount() {
        return selectedPositions.size();
    }

    /** The selected positions, lowest first. */
    public List<Integer> getSelectedItems() {
        List<Integer> positions = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            positions.add(selectedPositions.keyAt(i));
        }
        return positions;
    }

    public void clearSelection() {
        selectedPositions.clear();
        // Any row may have been selected, so every row is redrawn.
        notifyDataSetChanged();
    }
}
