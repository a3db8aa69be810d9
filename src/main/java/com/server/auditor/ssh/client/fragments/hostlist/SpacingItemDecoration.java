/*
 * Gives every row the same spacing on all sides, so each gap is shared between neighbours.
 */
package com.server.auditor.ssh.client.fragments.hostlist;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a gap between list rows (and grid columns): half of it on each side of every row.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int horizontalSpace;
    private int verticalSpace;

    public SpacingItemDecoration(int horizontalSpace, int verticalSpace) {
        this.horizontalSpace = horizontalSpace;
        this.verticalSpace = verticalSpace;
    }

    /**
     * Only the vertical gap can be changed after construction.
     */
    public void setVerticalSpace(int verticalSpace) {
        this.verticalSpace = verticalSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Example: horizontal 16 and vertical 8 give 8 left and right and 4 top and bottom, so
        // rows sit 8 apart; an odd 9 halves down to 4.
        outRect.set(horizontalSpace / 2, verticalSpace / 2, horizontalSpace / 2, verticalSpace / 2);
    }
}
