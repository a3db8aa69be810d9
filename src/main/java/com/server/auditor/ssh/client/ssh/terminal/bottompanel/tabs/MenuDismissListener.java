/*
 * Whenever the tab menu popup is dismissed, for any reason, this listener calls the controller's
 * dismissMenu.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs;

import android.widget.PopupWindow;

/**
 * Lets the controller drop its tab menu once the menu closes.
 */
final class MenuDismissListener implements PopupWindow.OnDismissListener
{
    private final TabController controller;

    MenuDismissListener(TabController controller)
    {
        this.controller = controller;
    }

    @Override
    public void onDismiss()
    {
        controller.dismissMenu();
    }
}
