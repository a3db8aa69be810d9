package com.server.auditor.ssh.client.fragments.layout;

import android.view.View;

/**
 * A screen whose content scrolls inside a wrapper layout (a scroll view holding the content frame).
 */
public abstract class BaseScrollFragment extends LayoutInflatingFragment {

    protected View wrapInScrollLayout(View content, int layoutRes, int marginRes) {
        return wrapWithLayout(content, layoutRes, marginRes);
    }
}
