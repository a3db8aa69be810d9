/*
 * Routes checked changes of both protocol checkboxes to HostEditBaseFragment.onProtocolToggled,
 * passing along the SSH title view captured at setup; only the SSH branch changes that title.
 */
package com.server.auditor.ssh.client.fragments.hostedit;

import android.widget.CompoundButton;
import android.widget.TextView;

final class ProtocolCheckedListener implements CompoundButton.OnCheckedChangeListener {

    private final HostEditBaseFragment fragment;
    private final TextView titleView;

    ProtocolCheckedListener(HostEditBaseFragment fragment, TextView titleView) {
        this.fragment = fragment;
        this.titleView = titleView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        fragment.onProtocolToggled(titleView, buttonView, isChecked);
    }
}
