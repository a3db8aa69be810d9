/*
 * Shows one drawable full screen in a transparent, title-less dialog and closes it on a tap. The
 * image resource id is read from the "extra_image_id" argument, so the fragment must be created
 * with arguments that hold it.
 */
package com.server.auditor.ssh.client.billing;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.server.auditor.ssh.client.R;

public class ScreenshotDialogFragment extends DialogFragment {
    private SimpleDraweeView screenshotView;
    private int imageResId;

    final void onCloseClicked(View v) {
        dismiss();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // getArguments returns null when no arguments were set, and getInt returns 0 when the key
        // is absent.
        imageResId = getArguments().getInt("extra_image_id");
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before any content is added, so this comes before
        // inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().getAttributes().windowAnimations = android.R.style.Animation_Toast;
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.screenshot_dialog_fragment, container);
        // The close listener sits on the root view, so a tap on any part of the layout not handled
        // by a child closes the dialog.
        rootView.setOnClickListener(new ScreenshotClickListener(ScreenshotDialogFragment.this));
        screenshotView = (SimpleDraweeView) rootView.findViewById(R.id.screenshot);

        screenshotView.setActualImageResource(imageResId);
        return rootView;
    }
}
