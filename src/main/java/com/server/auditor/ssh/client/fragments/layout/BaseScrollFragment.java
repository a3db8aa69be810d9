package com.server.auditor.ssh.client.fragments.layout;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;

/**
 * Base of the screens whose content scrolls inside a wrapper layout; each names its title.
 */
public abstract class BaseScrollFragment extends Fragment {

    public abstract int getTitleResId();

    /**
     * Puts the content into the wrapper's content_frame, which the wrapper scrolls, with the given
     * top margin.
     */
    protected View wrapInScrollLayout(View content, int wrapperLayout, int topMargin) {
        View wrapped = View.inflate(getActivity(), wrapperLayout, null);
        ViewGroup frame = (ViewGroup) wrapped.findViewById(R.id.content_frame);
        frame.addView(content);
        ((ViewGroup.MarginLayoutParams) frame.getLayoutParams()).topMargin =
                getResources().getDimensionPixelSize(topMargin);
        return wrapped;
    }
}
