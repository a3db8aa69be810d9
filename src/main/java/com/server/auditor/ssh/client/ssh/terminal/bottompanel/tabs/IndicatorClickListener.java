/*
 * Opens the tab menu for one tab when that tab's menu button is clicked, passing the fixed tab
 * index and the indicator view that anchors the menu.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs;

import android.view.View;

final class IndicatorClickListener implements View.OnClickListener
{
    private final int tabIndex;
    private final View anchor;
    private final TabController controller;

    IndicatorClickListener(TabController controller, int index, View indicator)
    {
        this.controller = controller;
        tabIndex = index;
        anchor = indicator;
    }

    @Override
    public void onClick(View v)
    {
        controller.showTabMenu(tabIndex, anchor, v);
    }
}
