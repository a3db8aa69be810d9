/*
 * Chooses which child fragment fills R.id.container, based on the keys in the activity-scoped
 * AwsCredentialsViewModel. With either key empty it shows AwsImportFragment at once; otherwise it
 * lists S3 buckets on an io thread through BucketCountMapper and, back on the main thread, shows
 * AwsBucketsFragment on success or AwsImportFragment on any error. The callback given to
 * newInstance is passed on to whichever child is shown.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazonaws.auth.BasicAWSCredentials;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostlist.picker.HostChooserFragment;
import com.server.auditor.ssh.client.sftp.aws.S3Clients;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

public class S3BucketsFragment extends Fragment {

    /**
     * Set in newInstance and handed unchanged to the child fragment that gets shown.
     */
    private HostChooserFragment.BucketListener callback;
    private AwsCredentialsViewModel viewModel;

    public static S3BucketsFragment newInstance(@NonNull HostChooserFragment.BucketListener callback) {
        S3BucketsFragment s3BucketsFragment = new S3BucketsFragment();
        s3BucketsFragment.callback = callback;
        return s3BucketsFragment;
    }

    /**
     * Makes a synchronous S3 bucket listing with the given keys, so it is only called from the io
     * scheduler through BucketCountMapper; any exception travels down the stream to
     * ThrowableConsumer.
     */
    static final Integer countBuckets(BasicAWSCredentials credentials) throws Exception {
        return S3Clients.create(credentials).listBuckets().size();
    }

    /**
     * Exceptions from the transaction, such as a commit after the state has been saved, are logged
     * rather than rethrown.
     */
    private void showBucketsList() {
        try {
            AwsBucketsFragment awsBucketsFragment = AwsBucketsFragment.newInstance(callback);
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, awsBucketsFragment)
                    .commit();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Shows AwsImportFragment, both when keys are missing and after a failed listing.
     */
    private void showErrorFragment() {
        try {
            AwsImportFragment awsImportFragment = AwsImportFragment.newInstance(callback);
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, awsImportFragment)
                    .commit();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(getActivity()).get(AwsCredentialsViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.s3_buckets_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String access = viewModel.getAccessKey().getValue();
        String secret = viewModel.getSecretKey().getValue();
        if (TextUtils.isEmpty(access) || TextUtils.isEmpty(secret)) {
            showErrorFragment();
        } else {
            BasicAWSCredentials credentials = new BasicAWSCredentials(access, secret);
            // subscribeOn moves the listing onto the io scheduler, and observeOn brings both the
            // count and any error back to the main thread, where the fragment transactions run.
            Observable.just(credentials)
                    .map(BucketCountMapper.INSTANCE)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BucketCountConsumer2(this),
                            new ThrowableConsumer(this));
        }
    }

    /**
     * Any successful listing, even one with zero buckets, leads to the bucket list.
     */
    final void onBucketCountLoaded(Integer count) throws Exception {
        showBucketsList();
    }

    /**
     * Logs the failure, then falls back to AwsImportFragment just like missing keys do.
     */
    final void onBucketsError(Throwable error) throws Exception {
        Timber.e(error);
        showErrorFragment();
    }

}
