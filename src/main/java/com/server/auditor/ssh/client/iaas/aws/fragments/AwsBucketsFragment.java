/*
 * Shows the S3 buckets reachable with the keys held in the activity-scoped
 * AwsCredentialsViewModel, as a list with a header row for each region. onResume packs the access
 * and secret keys into loader arguments and forces loader 1, an S3BucketLoader, to run.
 * onLoadFinished passes the result to onBucketsLoaded, which rebuilds the items list that the
 * adapter shares by reference and then stops the refresh spinner. Pull-to-refresh forces the same
 * loader again. A bucket tap goes to the BucketListener given to newInstance, and the
 * forget-credentials menu action wipes the keys and swaps this fragment for AwsImportFragment.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.EmptyStateHelper;
import com.server.auditor.ssh.client.fragments.RecyclerSwipeHelper;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.hostlist.AnimationCallback;
import com.server.auditor.ssh.client.fragments.hostlist.ItemActionListener;
import com.server.auditor.ssh.client.fragments.hostlist.SpacingItemDecoration;
import com.server.auditor.ssh.client.fragments.hostlist.picker.HostChooserFragment;
import com.server.auditor.ssh.client.iaas.aws.fragments.BucketsAdapter.BucketItem;
import com.server.auditor.ssh.client.models.HostBucketWrapper;
import com.server.auditor.ssh.client.sftp.aws.S3BucketLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AwsBucketsFragment extends Fragment implements LoaderManager.LoaderCallbacks, ItemActionListener {
    private EmptyStateHelper emptyState = new EmptyStateHelper();
    private RecyclerSwipeHelper loaderState = new RecyclerSwipeHelper();
    private MultiSwipeRefreshLayout swipeRefresh;
    private AwsCredentialsViewModel viewModel;
    /**
     * Backing list handed to BucketsAdapter by reference; it is cleared and refilled in place and
     * never reassigned, so the adapter always sees the current rows.
     */
    private List<BucketItem> items = new ArrayList<>();
    private BucketsAdapter adapter;
    /**
     * Set only through newInstance; a fragment built any other way has no listener and ignores
     * bucket taps.
     */
    private HostChooserFragment.BucketListener listener;


    public static AwsBucketsFragment newInstance(HostChooserFragment.BucketListener listener) {
        AwsBucketsFragment fragment = new AwsBucketsFragment();
        fragment.listener = listener;
        return fragment;
    }

    private SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        return new BucketsRefreshListener(this);
    }

    /**
     * Loader 1 is created in onResume, so this must only run after onResume; forceLoad starts a
     * new load even when the loader already holds data.
     */
    final void reloadBuckets() {
        getLoaderManager().getLoader(1).forceLoad();
    }

    /**
     * Returning 0 makes onCreateView skip inflating an empty-state view; a subclass can return a
     * layout resource to enable it.
     */
    protected int getEmptyLayoutRes() {
        return 0;
    }

    @Override
    public Loader<List<HostBucketWrapper>> onCreateLoader(int id, Bundle args) {
        Context context = getActivity();
        return new S3BucketLoader(context, args);
    }

    // Groups buckets under a header for each region
    public void onBucketsLoaded(Loader<List<HostBucketWrapper>> ignored, List<HostBucketWrapper> buckets) {
        // A header is added only the first time its region is seen, so grouping follows the
        // loader's order: buckets a and b in us-east-1, then c in eu-west-1, give the rows
        // [us-east-1, a, b, eu-west-1, c].
        Set<String> registeredRegions = new HashSet<>();
        items.clear();
        for (HostBucketWrapper wrapper : buckets) {
            String region = wrapper.getS3Connection().getRegionName();
            if (!registeredRegions.contains(region)) {
                items.add(new BucketItem(region));
                registeredRegions.add(region);
            }

            items.add(new BucketItem(wrapper));
        }
        adapter.notifyDataSetChanged();
        // The first argument is true exactly when no rows were built, which happens only when the
        // loader returned an empty list.
        emptyState.update(!(items.size() != 0), null);
        // Ends the spinner started in onResume or by the swipe gesture.
        swipeRefresh.setRefreshing(false);
    }

    protected void setupRecycler(View root) {
        RecyclerView recycler = (RecyclerView) root.findViewById(R.id.recycler_view);
        int verSpace = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int horSpace = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        SpacingItemDecoration decoration = new SpacingItemDecoration(verSpace, horSpace);
        recycler.addItemDecoration(decoration);
        // getDimension returns a float and the cast truncates it, so 12.75px becomes 12px of
        // padding on every side.
        int allSideSpacing = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        recycler.setPadding(allSideSpacing, allSideSpacing, allSideSpacing, allSideSpacing);
        // The adapter must exist before onBucketsLoaded runs, since that method calls
        // notifyDataSetChanged on it.
        adapter = new BucketsAdapter(items, this);
        loaderState.attach(getActivity(), recycler);
        recycler.setItemAnimator(new DefaultItemAnimator());
        recycler.setAdapter(adapter);
    }

    @Override
    public boolean onLongClick(int position, AnimationCallback callback) {
        return false;
    }

    @Override
    public boolean onCheckClick(int position, AnimationCallback callback) {
        return false;
    }

    @Override
    public void onClick(int position, AnimationCallback callback) {
        if (listener != null) {
            // position indexes the same items list the adapter binds from, so it maps straight to
            // the tapped row's wrapper.
            listener.onBucketSelected(items.get(position).bucket);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Scoped to the activity, so this fragment and AwsImportFragment share one instance and
        // the keys it holds.
        viewModel = ViewModelProviders.of(getActivity()).get(AwsCredentialsViewModel.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.aws_import_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.grid_view_layout, container, false);
        FrameLayout content = (FrameLayout) root.findViewById(R.id.content_frame);
        // With a non-null root, inflate attaches the layout and returns that root, so recyclerRoot
        // is the content frame itself.
        ViewGroup recyclerRoot = (ViewGroup) inflater.inflate(R.layout.known_hosts_recycler_fragment, content);
        ViewGroup emptyViewContainer = (ViewGroup) recyclerRoot.findViewById(R.id.empty_view_container);
        if (getEmptyLayoutRes() != 0 && emptyViewContainer != null) {
            View emptyView = inflater.inflate(getEmptyLayoutRes(), emptyViewContainer);
            emptyState.setEmptyView(emptyView);
            emptyState.setHintText(R.string.empty_hint_s3_buckets);
        }
        // Creates the adapter, so it must run before onResume triggers a load whose result
        // onBucketsLoaded passes to notifyDataSetChanged.
        setupRecycler(root);
        swipeRefresh = (MultiSwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        swipeRefresh.setSwipeableChildren(R.id.recycler_view);
        swipeRefresh.setOnRefreshListener(createRefreshListener());
        return root;
    }

    @Override
    public void onDestroyView() {
        // Pairs with loaderState.attach in setupRecycler, undone when the view goes away.
        loaderState.detach();
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Unchecked casts: loader 1 is the only loader this fragment creates, and it yields a list
        // of bucket wrappers.
        onBucketsLoaded((Loader<List<HostBucketWrapper>>) loader, (List<HostBucketWrapper>) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        swipeRefresh.setRefreshing(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        if (item.getItemId() == R.id.forget_aws_credentials) {
            consumed = true;
            // The dialog's click goes to ForgetCredentialsListener, which calls onForgetConfirmed
            // below.
            ForgetCredentialsDialog.show(getActivity(), new ForgetCredentialsListener(this));
        }
        return consumed;
    }

    final void onForgetConfirmed(DialogInterface dialog, int which) {
        ForgetCredentialsDialog.forgetCredentials();
        dialog.dismiss();
        // Clears the shared view model as well; otherwise AwsImportFragment would refill its
        // fields from the old in-memory keys when it opens.
        viewModel.getAccessKey().setValue("");
        viewModel.getSecretKey().setValue("");
        openAwsImport();
    }

    /**
     * Replaces this fragment in R.id.container and passes the same listener along, so bucket
     * selection still reaches the caller.
     */
    private void openAwsImport() {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, AwsImportFragment.newInstance(listener))
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = new Bundle();
        // The keys are read on every resume, but if loader 1 already exists initLoader returns it
        // and ignores these args, so only its first creation sees them.
        args.putString("access_key", viewModel.getAccessKey().getValue());
        args.putString("secret_key", viewModel.getSecretKey().getValue());
        getLoaderManager().initLoader(1, args, this).forceLoad();
        // Shows the spinner until onBucketsLoaded turns it off.
        swipeRefresh.setRefreshing(true);
    }
}
