/*
 * Subclasses choose both the scroll wrapper layout and the top-margin dimension on each call; the
 * inflating parent does the actual wrapping.
 */
package com.server.auditor.ssh.client.fragments.layout;

import android.view.View;

/**
 * A screen whose content scrolls inside a wrapper layout (a scroll view holding the content frame);
 * each names its title.
 */
public abstract class BaseScrollFragment extends LayoutInflatingFragment {

    public abstract int getTitleResId();

    protected View wrapInScrollLayout(View content, int layoutRes, int marginRes) {
        return wrapWithLayout(content, layoutRes, marginRes);
    }
}
