/*
 * Item decoration that paints the line_divider drawable under every visible row of a RecyclerView.
 * Each divider runs between the list's left and right padding. It starts at the row's bottom edge
 * plus its bottom margin and is as tall as the drawable's intrinsic height.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.server.auditor.ssh.client.R;

public class SnippetDividerDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    public SnippetDividerDecoration(Context context) {
        // The drawable is loaded once and reused for every row and every draw pass. setBounds is
        // called on it before each draw.
        divider = ContextCompat.getDrawable(context, R.drawable.line_divider);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        int left = recyclerView.getPaddingLeft();
        int right = recyclerView.getWidth() - recyclerView.getPaddingRight();
        int childCount = recyclerView.getChildCount();

        // Only the attached child views are visited, so just the rows on screen get a divider.
        for (int i = 0; i < childCount; i++) {
            View view = recyclerView.getChildAt(i);
            RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) view.getLayoutParams();

            // For example, a row whose bottom is at 120 with a bottom margin of 4, and a drawable
            // 2 pixels high, gets a divider from y=124 to y=126.
            int top = view.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }
}
