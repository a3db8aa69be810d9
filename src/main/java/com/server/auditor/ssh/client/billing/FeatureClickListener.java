package com.server.auditor.ssh.client.billing;

import android.view.View;

/**
 * Keeps the group position so a click opens that feature's screenshot.
 */
final class FeatureClickListener implements View.OnClickListener {

    private final ProFeaturesAdapter adapter;
    private final int position;

    FeatureClickListener(ProFeaturesAdapter adapter, int position){
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        adapter.onFeatureClick(position, view);
    }
}
