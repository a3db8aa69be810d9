/*
 * Pager adapter over a caller-supplied list of side-panel tabs; each tab must also be a Fragment,
 * since getItem casts it, and its title comes from its string resource id resolved through the
 * application's resources.
 */
package com.server.auditor.ssh.client.adapters.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.ListFragmentCallbacks;

import java.util.ArrayList;
import java.util.List;

public class TerminalTabsAdapter extends FragmentStatePagerAdapter {

    private List<ListFragmentCallbacks> tabs = new ArrayList<>(2);

    public TerminalTabsAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) tabs.get(position);
    }

    /**
     * Replaces the list reference; the pager sees the new tabs only after notifyDataSetChanged.
     */
    public void setTabs(List<ListFragmentCallbacks> tabs) {
        this.tabs = tabs;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TermiusApplication.getInstance().getResources().getString(tabs.get(position).getTitleResId());
    }
}
