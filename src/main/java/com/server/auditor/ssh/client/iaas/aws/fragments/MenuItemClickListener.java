/*
 * Dialog button listener that keeps the menu item it was built for and passes it, together with
 * the dialog and the pressed button, to AwsImportFragment.onForgetConfirmed.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.content.DialogInterface;
import android.view.MenuItem;

final class MenuItemClickListener implements DialogInterface.OnClickListener {
    private final AwsImportFragment handler;
    private final MenuItem menuItem;

    MenuItemClickListener(final AwsImportFragment handler, final MenuItem menuItem) {
        this.handler = handler;
        this.menuItem = menuItem;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        handler.onForgetConfirmed(menuItem, dialog, which);
    }
}
