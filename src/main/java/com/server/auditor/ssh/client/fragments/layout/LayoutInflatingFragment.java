/*
 * Gives fragments a helper that places their content view inside a wrapper layout's content_frame.
 * With the without_bg argument the frame is stretched to full width. Otherwise non-tablet devices
 * get a white background, and QuickConnectLayouts applies its margins and settings.
 */
package com.server.auditor.ssh.client.fragments.layout;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.containers.BaseContainerFragment;

public abstract class LayoutInflatingFragment extends BaseContainerFragment {
    protected View wrapWithLayout(@NonNull View view, int id) {
        // Uses the default top margin dimension as the third argument.
        return wrapWithLayout(view, id, R.dimen.layout_util_default_top_margin);
    }

    protected View wrapWithLayout(@NonNull View view, int id, int applySettingsDefault){

        // Inflated without a parent, so the caller attaches the returned wrapper.
        View wrapped = View.inflate(getActivity(), id, null);

        ViewGroup layout = (ViewGroup) wrapped.findViewById(R.id.content_frame);
        layout.addView(view);
        if(getArguments() != null && getArguments().getBoolean("without_bg")){
            ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layout.setLayoutParams(layoutParams);
        }else{
            View colored_background = wrapped.findViewById(R.id.colored_background);
            // The white background is skipped on tablets and when the wrapper has no
            // colored_background view.
            if (colored_background != null && !getActivity().getResources().getBoolean(R.bool.isTablet)) {
                setWhiteBackground(colored_background);
            }

            QuickConnectLayouts.applyMargins(wrapped, layout, applySettingsDefault);
            QuickConnectLayouts.apply(wrapped);
        }
        return wrapped;
    }

    private void setWhiteBackground(View colored_background) {
        Resources resources = getResources();
        int color = resources.getColor(R.color.white);
        colored_background.setBackgroundColor(color);
    }
}
