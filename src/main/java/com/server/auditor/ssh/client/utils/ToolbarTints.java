/*
 * Recolors a Toolbar's icons by applying one SRC_ATOP color filter to each ImageButton directly
 * inside it and to every non-null compound drawable of action menu item views inside an
 * ActionMenuView child. The whole pass is posted to the toolbar's message queue, so it runs after
 * work already queued there, and each menu item tint is posted once more to its own view.
 */
package com.server.auditor.ssh.client.utils;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

public final class ToolbarTints
{

    //Tints the toolbar's image buttons and the drawables of its action menu items
    public static void tintToolbarIcons(final Toolbar toolbar, final int color)
    {
        // SRC_ATOP keeps each drawable's alpha shape and replaces its colors with the given color;
        // this single filter object is shared by every drawable it is applied to.
        final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        toolbar.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Only direct children are inspected; views nested deeper than the
                // ActionMenuView's own children are not reached.
                for(int j = 0; j < toolbar.getChildCount(); ++j) {
                    final View v = toolbar.getChildAt(j);

                    //Searching for ImageButton:
                    if(v instanceof ImageButton) {
                        ImageButton mButton = (ImageButton) v;
                        mButton.getDrawable().setColorFilter(colorFilter);

                    }
                    if(v instanceof ActionMenuView) {
                        for(int i=0; i<((ActionMenuView)v).getChildCount(); i++) {
                            //Iterate through the views that represent the items in our menu:
                            final View innerView=((ActionMenuView)v).getChildAt(i);
                            if(innerView instanceof ActionMenuItemView) {
                                // A TextView's compound drawables array has four slots
                                // (start/left, top, end/right, bottom), and empty slots are null,
                                // hence the check below.
                                int drawablesCount=((ActionMenuItemView)innerView).getCompoundDrawables().length;
                                for(int k=0; k<drawablesCount;k++) {
                                    if(((ActionMenuItemView)innerView).getCompoundDrawables()[k] != null) {
                                        final int finalK = k;
                                        // The tint is deferred again onto the item view's queue,
                                        // and the array is read afresh when it runs, using the
                                        // index captured in finalK.
                                        innerView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((ActionMenuItemView)innerView).getCompoundDrawables()[finalK].setColorFilter(colorFilter);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
                // Runs before the posted menu item tints, which are applied later from the item
                // views' queues.
                toolbar.refreshDrawableState();
            }
        });
    }

}
