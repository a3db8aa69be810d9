package com.github.aakira.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Small replacement for aakira's ExpandableLinearLayout, which no registry serves. A LinearLayout
 * that is either expanded (its content laid out in full) or collapsed (cut down to the close
 * position: the height, or the width when horizontal). Changes are not animated; the duration is
 * only stored.
 */
public class ExpandableLinearLayout extends LinearLayout {

    private int duration = 300;
    private int closePosition = 0;
    private boolean expanded = true;

    public ExpandableLinearLayout(Context context) {
        super(context);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDuration(int duration) {
        if (duration < 0) {
            throw new IllegalArgumentException("Duration must not be negative: " + duration);
        }
        this.duration = duration;
    }

    /**
     * The size the layout keeps when collapsed.
     */
    public void setClosePosition(int closePosition) {
        this.closePosition = Math.max(0, closePosition);
        if (!expanded) {
            requestLayout();
        }
    }

    /**
     * The layout's current size along its orientation: the height when vertical, the width when
     * horizontal. It is 0 before the first layout pass.
     */
    public int getCurrentPosition() {
        return getOrientation() == VERTICAL ? getHeight() : getWidth();
    }

    /**
     * Lays the content out again in the current state, for example after it changed size.
     */
    public void initLayout() {
        requestLayout();
    }

    public void collapse() {
        if (expanded) {
            expanded = false;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (expanded) {
            return;
        }
        // Collapsed: the content keeps its measured size and is clipped to the close position.
        if (getOrientation() == VERTICAL) {
            setMeasuredDimension(getMeasuredWidth(), Math.min(closePosition, getMeasuredHeight()));
        } else {
            setMeasuredDimension(Math.min(closePosition, getMeasuredWidth()), getMeasuredHeight());
        }
    }
}
