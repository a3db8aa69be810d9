/*
 * Static helpers that act on views a wrapper layout has already inflated; nothing is kept between
 * calls.
 */
package com.server.auditor.ssh.client.fragments.layout;

import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;

/**
 * The quick-connect bar (R.id.quick_connect_cli_layout) that wrapper layouts carry above their
 * content, and the content's distance from the top.
 */
public final class QuickConnectLayouts {

    private QuickConnectLayouts() {
    }

    /** Puts the content frame the given dimension below the top of the wrapper. */
    public static void applyMargins(View wrapped, ViewGroup contentFrame, int marginRes) {
        // Requires the frame's parent to give it margin-capable layout params, or this cast
        // throws.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contentFrame.getLayoutParams();
        // marginRes names a dimension resource, which is converted to whole pixels for the current
        // screen density.
        params.topMargin = wrapped.getResources().getDimensionPixelSize(marginRes);
        contentFrame.setLayoutParams(params);
    }

    /** Shows the quick-connect bar of a screen that offers quick connect. */
    public static void setup(View root, ViewGroup bar) {
        bar.setVisibility(View.VISIBLE);
    }

    /** Hides the quick-connect bar of a screen that has one: only the lists offer quick connect. */
    public static void apply(View root) {
        View bar = root.findViewById(R.id.quick_connect_cli_layout);
        // Wrappers without the bar are left unchanged.
        if (bar != null) {
            bar.setVisibility(View.GONE);
        }
    }
}
