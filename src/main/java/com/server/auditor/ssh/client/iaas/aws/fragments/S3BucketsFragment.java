package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostlist.picker.HostChooserFragment;

/**
 * Checks the stored keys by listing S3 buckets, then shows either the bucket list or the
 * credentials screen.
 */
public class S3BucketsFragment extends Fragment {

    private HostChooserFragment.BucketListener callback;
    private AwsCredentialsViewModel viewModel;

    public static S3BucketsFragment newInstance(@NonNull HostChooserFragment.BucketListener callback) {
        S3BucketsFragment s3BucketsFragment = new S3BucketsFragment();
        // The callback is held in a field only, so it is lost if the system recreates the
        // fragment.
        s3BucketsFragment.callback = callback;
        return s3BucketsFragment;
    }

    static final Integer countBuckets(BasicAWSCredentials credentials) throws Exception {
        // A network call that blocks; it must run off the main thread.
        return new AmazonS3Client(credentials).listBuckets().size();
    }

    private void showBucketsList() {
        // Transactions can throw after state is saved; such failures are logged, not propagated.
        try {
            AwsBucketsFragment awsBucketsFragment = AwsBucketsFragment.newInstance(callback);
            getChildFragmentManager()
                    .a()
                    .b(R.id.container, awsBucketsFragment)
                    .c();
        } catch (Exception e) {
            j.a.a_2.a(e);
        }
    }

    private void showErrorFragment() {
        try {
            AwsImportFragment awsImportFragment = AwsImportFragment.newInstance(callback);
            getChildFragmentManager()
                    .a()
                    .b(R.id.container, awsImportFragment)
                    .c();
        } catch (Exception e) {
            j.a.a_2.a(e);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = android.arch.lifecycle.w.a(getActivity()).a(AwsCredentialsViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.s3_buckets_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String access = viewModel.getAccessKey().a();
        String secret = viewModel.getSecretKey().a();
        // Missing keys skip the network call and go straight to the credentials screen.
        if (TextUtils.isEmpty(access) || TextUtils.isEmpty(secret)) {
            showErrorFragment();
        } else {
            BasicAWSCredentials credentials = new BasicAWSCredentials(access, secret);
            // The listing runs on a background scheduler and results arrive on the main thread;
            // any failure, such as rejected keys, shows the credentials screen.
            c.b.f_2.a(credentials)
                    .c(BucketCountMapper.INSTANCE)
                    .b(c.b.h.a_2.b())
                    .a(c.b.a.b.a_2.a())
                    .a(new BucketCountConsumer2(this),
                            new ThrowableConsumer(this));
        }
    }

    /**
     * Only success matters; the count itself is not used.
     */
    final void onBucketCountLoaded(Integer count) throws Exception {
        showBucketsList();
    }

    final void onBucketsError(Throwable error) throws Exception {
        j.a.a_2.a(error);
        showErrorFragment();
    }

}
