/*
 * Pager adapter over a list of prebuilt page fragments; position 0 is titled Hosts and every other
 * position Terminals.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class SnippetPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>(2);

    SnippetPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    void setFragments(Collection<Fragment> fragments) {
        // Replaces the held fragments with a copy of the given ones; getCount follows the new
        // size.
        this.fragments.clear();
        this.fragments.addAll(fragments);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter asks for a page only when its manager doesn't already hold one, so
        // the same instances are handed out.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        switch (position) {
            case 0:
                title = "Hosts";
                break;
            default:
                title = "Terminals";
        }

        return title;
    }
}
