/*
 * Lets rule rows be dragged up and down, but not swiped, raising a row while it is dragged and
 * lowering it again afterwards. Each move is passed to the ItemMoveCallback given at construction.
 * Long-press drag is off, so drags start only from an explicit ItemTouchHelper.startDrag call.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.server.auditor.ssh.client.R;

public class RuleTouchCallback extends ItemTouchHelper.Callback {
    private final ItemMoveCallback itemMoveCallback;

    RuleTouchCallback(ItemMoveCallback itemMoveCallback) {
        this.itemMoveCallback = itemMoveCallback;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Puts elevation back to 0 once a drag or selection ends, undoing the lift applied in
        // onSelectedChanged.
        ViewCompat.setElevation(viewHolder.itemView, 0.0F);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int swipeFlags = 0;
        // Vertical drags only; a swipe flag of 0 turns swiping off.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder sourceHolder, RecyclerView.ViewHolder targetHolder) {
        final int sourcePosition = sourceHolder.getAdapterPosition();
        final int targetPosition = targetHolder.getAdapterPosition();

        // A holder without a position, such as one being removed, can't be moved, so the move is
        // refused.
        if (sourcePosition == RecyclerView.NO_POSITION || targetPosition == RecyclerView.NO_POSITION)
            return false;

        // The callback's result tells ItemTouchHelper whether the move happened.
        return itemMoveCallback.moveItem(sourcePosition, targetPosition);
    }


    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            ViewCompat.setElevation(viewHolder.itemView, viewHolder.itemView.getResources().getDimension(R.dimen.drag_elevation));
        }
        super.onSelectedChanged(viewHolder, actionState);
    }


    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
