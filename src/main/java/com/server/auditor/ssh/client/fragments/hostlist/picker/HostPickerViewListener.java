/*
 * Adapts both chooser callbacks onto one HostPickerView, so a bucket pick takes the same path as a
 * host pick: pop, notify, store, redraw.
 */
package com.server.auditor.ssh.client.fragments.hostlist.picker;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.HostBucketWrapper;

/**
 * Passes chooser picks, hosts and buckets alike, to the view's package-private onHostSelected.
 */
final class HostPickerViewListener implements HostChooserFragment.HostListener, HostChooserFragment.BucketListener {
    private final HostPickerView owner;

    HostPickerViewListener(HostPickerView owner) {
        this.owner = owner;
    }

    @Override
    public void onHostSelected(Host host) {
        owner.onHostSelected(host);
    }

    @Override
    public void onBucketSelected(HostBucketWrapper bucketWrapper) {
        // The bucket wrapper is passed on as a Host, so the view draws it through the same host
        // rules.
        owner.onHostSelected(bucketWrapper);
    }
}
