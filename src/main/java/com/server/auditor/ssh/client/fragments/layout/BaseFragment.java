/*
 * Subclasses pass their content view to wrapView, which places it in the shared
 * base_fragment_layout through the inflating parent class.
 */
package com.server.auditor.ssh.client.fragments.layout;

import android.view.View;

import com.server.auditor.ssh.client.R;

/**
 * A screen whose content sits in the plain wrapper layout.
 */
public abstract class BaseFragment extends LayoutInflatingFragment {

    protected View wrapView(View content) {
        return wrapWithLayout(content, R.layout.base_fragment_layout);
    }
}
