/*
 * An image view that adds nothing to its parent; its only constructor is the one that layout
 * inflation calls with attributes.
 */
package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Shows the rendered screen of an open session in the terminals grid.
 */
public class PreviewConnectionImageView extends AppCompatImageView {

    public PreviewConnectionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
