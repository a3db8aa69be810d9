package com.server.auditor.ssh.client.fragments.layout;

import android.view.View;

import com.server.auditor.ssh.client.R;

/**
 * Spacing the app's screens share.
 */
public final class QuickConnectLayouts {

    private QuickConnectLayouts() {
    }

    /** Gives a screen's content the default top spacing. */
    public static void apply(View root) {
        root.setPadding(root.getPaddingLeft(),
                root.getResources().getDimensionPixelSize(R.dimen.layout_util_default_top_margin),
                root.getPaddingRight(), root.getPaddingBottom());
    }
}
