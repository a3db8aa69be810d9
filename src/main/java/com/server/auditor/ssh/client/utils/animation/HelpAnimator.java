/*
 * Shows and hides a help view in one step by changing its height and visibility. underView, parent
 * and duration are accepted but never read by the shown code.
 */
package com.server.auditor.ssh.client.utils.animation;

import android.view.View;
import android.view.ViewGroup;

/**
 * Opens and closes a help panel above the views under it (at once, without animation).
 */
public final class HelpAnimator {

    private HelpAnimator() {
    }

    /** Shows the help view at the given height. */
    public static void expand(View helpView, View underView, ViewGroup parent, int height, long duration) {
        // The new height goes through the layout params, and setLayoutParams makes the layout
        // apply it.
        ViewGroup.LayoutParams params = helpView.getLayoutParams();
        params.height = height;
        helpView.setLayoutParams(params);
        helpView.setVisibility(View.VISIBLE);
    }

    /** Hides the help view. */
    public static void collapse(View helpView, View underView, ViewGroup parent, int height, long duration) {
        // The height is left as it was; a GONE view takes no space anyway.
        helpView.setVisibility(View.GONE);
    }
}
