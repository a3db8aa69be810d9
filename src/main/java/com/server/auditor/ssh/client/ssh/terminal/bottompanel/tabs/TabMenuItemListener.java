/*
 * Ties one opened tab menu to its tab and forwards the chosen option to
 * TabController.onTabMenuAction. The menuIndex field holds the value showTabMenu passes as
 * connection_id, and it reaches onTabMenuAction in that role.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs;

import com.server.auditor.ssh.client.ssh.terminal.TerminalSession;

final class TabMenuItemListener implements TabMenuAdapter.MenuItemListener
{
    private final TabController controller;
    private final int menuIndex;
    private final TerminalSession tab;
    private final int tabIndex;

    TabMenuItemListener(TabController controller, int menuIndex, TerminalSession tab, int tabIndex)
    {
        this.controller = controller;
        this.menuIndex = menuIndex;
        this.tab = tab;
        this.tabIndex = tabIndex;
    }

    @Override
    public void onItemSelected(int option)
    {
        controller.onTabMenuAction(menuIndex, tab, tabIndex, option);
    }
}
