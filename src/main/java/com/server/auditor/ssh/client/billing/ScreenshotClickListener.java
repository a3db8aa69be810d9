/*
 * Closes the screenshot dialog on any click of the view it is attached to, by calling back into
 * the fragment.
 */
package com.server.auditor.ssh.client.billing;

import android.view.View;

final class ScreenshotClickListener implements View.OnClickListener {
    private final ScreenshotDialogFragment fragment;

    ScreenshotClickListener(ScreenshotDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onCloseClicked(v);
    }
}
