/*
 * Provides a ViewPager whose swiping can be switched off at runtime and whose animated page
 * changes take a fixed time. The constructor replaces the pager's private scroller through
 * reflection. If that fails, the stack trace is printed and the default scroller stays in place.
 * Swiping is governed by a single flag that is read on each intercepted touch event.
 */
package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.crashlytics.android.Crashlytics;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.reflect.Field;

public class ScrollableViewPager extends ViewPager {

    /**
     * When true, touches are never intercepted, so the pager does not start a drag of its own.
     */
    private boolean      swipeDisabled = false;

    public ScrollableViewPager(Context context, AttributeSet aSet) {
        super(context, aSet);
        replaceScroller();
    }

    // Swaps ViewPager's private scroller for one with a fixed scroll duration.
    private void replaceScroller() {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            FixedDurationScroller scroller = new FixedDurationScroller(getContext());
            // Because this runs in the constructor, every later animated page change uses the
            // fixed-duration scroller.
            scrollerField.set(this, scroller);

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public void disableSwipe() {
        swipeDisabled = true;
    }

    public void enableSwipe() {
        swipeDisabled = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // The && short-circuits, so the superclass is not consulted while swiping is off. An
            // IllegalArgumentException from the superclass is logged to Crashlytics and treated as
            // "not intercepted" instead of propagating.
            return !swipeDisabled && super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            Crashlytics.logException(e);
            return false;
        }
    }

    /**
     * This is a non-static inner class, so each instance holds a reference to the enclosing pager.
     * Scrolls decelerate toward their end.
     */
    public class FixedDurationScroller extends Scroller {

        public FixedDurationScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        // The requested duration is ignored in favour of a fixed one.
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Scroller durations are in milliseconds, so every scroll started here lasts half a
            // second.
            super.startScroll(startX, startY, dx, dy, 500);
        }
    }
}
