/*
 * Pager adapter over a caller-supplied list of SFTP file panes, titling each page after the host
 * it shows. setFragments swaps the list reference without calling notifyDataSetChanged, so the
 * pager picks up a new list only once that is called.
 */
package com.server.auditor.ssh.client.adapters.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;

import com.server.auditor.ssh.client.sftp.SftpController;
import com.server.auditor.ssh.client.sftp.fragments.SftpFileFragment;

import java.util.ArrayList;
import java.util.List;

public class SftpPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments = new ArrayList<>(2);

    public SftpPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    public void setFragments(List<Fragment> fragments) {
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";
        switch (position) {
            case 0:
            case 1:
                // Pages 0 and 1 must be SftpFileFragment or the cast fails. No controller gives
                // LOCAL, a controller with no selected host gives its current path, and a selected
                // host gives its alias, or its host name when the alias is empty.
                SftpController controller = ((SftpFileFragment) fragments.get(position))
                    .getSftpController();
                if (controller == null || controller.getSelectedHost() == null) {
                    if (controller == null) {
                        title = "LOCAL";
                    } else {
                        title = controller.getCurrentPath();
                    }
                } else {
                    title = TextUtils.isEmpty(controller.getSelectedHost().getAlias()) ?
                            controller.getSelectedHost().getHost()
                            : controller.getSelectedHost().getAlias();
                }
                break;
            case 2:
            default:
                // Any later position is titled LOCAL without reading the list.
                title = "LOCAL";
                break;
        }
        return title;
    }
}
