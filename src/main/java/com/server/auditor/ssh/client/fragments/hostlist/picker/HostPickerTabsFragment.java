/*
 * Shows a ViewPager of two pages, a HostChooserFragment and an S3BucketsFragment, linked to the
 * activity's TabLayout. The host and bucket listeners given to newInstance are kept in fields and
 * handed to fresh pages each time the view is created. On each resume a page-change listener is
 * added, and it is removed on pause. Whenever a page is selected, only that page is set to
 * contribute an options menu and the menu is rebuilt.
 */
package com.server.auditor.ssh.client.fragments.hostlist.picker;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.iaas.aws.fragments.S3BucketsFragment;
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;

import java.util.ArrayList;
import java.util.List;

public class HostPickerTabsFragment extends Fragment implements SelectionActionListener {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabsPagerAdapter adapter;
    /**
     * Kept in a field so onPause removes the same instance that onResume added.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener;
    private HostChooserFragment.HostListener hostListener;
    private HostChooserFragment.BucketListener bucketListener;
    /**
     * Filled in onCreateView, and the list is emptied first on each call, so a second view
     * creation does not add more pages.
     */
    private List<Fragment> fragments = new ArrayList<>(2);

    public static HostPickerTabsFragment newInstance(@NonNull HostChooserFragment.HostListener listener,
                                                     HostChooserFragment.BucketListener bucketListener) {
        // The arguments bundle stays empty; the listeners are set on fields instead.
        Bundle args = new Bundle();

        HostPickerTabsFragment fragment = new HostPickerTabsFragment();
        fragment.setArguments(args);
        fragment.hostListener = listener;
        fragment.bucketListener = bucketListener;
        return fragment;
    }

    /**
     * Example: with position 1, page 0 gets setHasOptionsMenu(false) and page 1 gets true, then
     * the activity menu is invalidated so only the bucket page's items appear.
     */
    private void updateOptionsMenu(int position) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // getItem returns the stored page instance, so the flag lands on the fragment the
            // pager shows.
            Fragment fragment = adapter.getItem(i);
            fragment.setHasOptionsMenu(i == position);
        }
        getActivity().supportInvalidateOptionsMenu();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_pager_host_picker_fragment, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);

        fragments.clear();
        fragments.add(HostChooserFragment.newInstance(hostListener));
        fragments.add(S3BucketsFragment.newInstance(bucketListener));

        // Uses the child fragment manager because the pages are nested inside this fragment.
        adapter = new TabsPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);

        // The TabLayout belongs to the activity's layout, not to this view, so the activity must
        // contain R.id.tabLayout.
        tabLayout = (TabLayout) getActivity().findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public int getTitleResId() {
        return R.string.choose_host;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Makes the shared tab strip visible again each time this fragment resumes.
        View tabs = getActivity().findViewById(R.id.tabLayout);
        tabs.setVisibility(View.VISIBLE);

        // A new listener is made on every resume; only onPageSelected does any work.
        onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateOptionsMenu(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

        viewPager.addOnPageChangeListener(onPageChangeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        viewPager.removeOnPageChangeListener(onPageChangeListener);
    }

    private static class TabsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Holds the same list object the fragment filled, not a copy.
         */
        private List<Fragment> pages;

        public TabsPagerAdapter(FragmentManager fm, List<Fragment> adapterList) {
            super(fm);
            pages = adapterList;
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 is titled "Hosts", and every other position, here only 1, is titled "S3
            // Buckets".
            return position == 0 ? "Hosts" : "S3 Buckets";
        }
    }
}
