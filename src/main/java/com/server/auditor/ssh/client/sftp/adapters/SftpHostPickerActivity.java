/*
 * Hosts HostPickerTabsFragment with this activity as both its host listener and its bucket
 * listener. The first choice made sets RESULT_OK with that single extra and closes the screen, so
 * the caller receives only one of the two keys.
 */
package com.server.auditor.ssh.client.sftp.adapters;

import android.content.Intent;
import android.os.Bundle;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.fragments.hostlist.picker.HostChooserFragment;
import com.server.auditor.ssh.client.fragments.hostlist.picker.HostPickerTabsFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.HostBucketWrapper;

/**
 * Chooses what a file pane shows: a saved host (tab "Hosts") or an S3 bucket of the stored keys
 * (tab "S3 Buckets"), answered as the extra "host" or "bucket".
 */
public class SftpHostPickerActivity extends SshBaseFragmentActivity
        implements HostChooserFragment.HostListener, HostChooserFragment.BucketListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sftp_host_picker_activity);
        // On recreation the fragment manager restores the tabs fragment itself, so the fragment is
        // added only on a first start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.sftp_host_picker_frame, HostPickerTabsFragment.newInstance(this, this))
                    .commit();
        }
    }

    @Override
    public void onHostSelected(Host host) {
        setResult(RESULT_OK, new Intent().putExtra("host", host));
        finish();
    }

    @Override
    public void onBucketSelected(HostBucketWrapper bucketWrapper) {
        setResult(RESULT_OK, new Intent().putExtra("bucket", bucketWrapper));
        finish();
    }
}
