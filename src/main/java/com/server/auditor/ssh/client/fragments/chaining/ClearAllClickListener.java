/*
 * Forwards clicks on the clear-all button to ChainingHostsEditFragment.onClearAllClicked, together
 * with the host picker and expandable layout captured when setupViews built them; the fragment
 * keeps neither of these as a field.
 */
package com.server.auditor.ssh.client.fragments.chaining;

import android.view.View;

import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.server.auditor.ssh.client.fragments.hostlist.picker.HostPickerController;

final class ClearAllClickListener implements View.OnClickListener {
    private final ChainingHostsEditFragment fragment;
    private final HostPickerController hostPicker;
    private final ExpandableLinearLayout expandableLayout;

    ClearAllClickListener(ChainingHostsEditFragment fragment, HostPickerController hostPicker, ExpandableLinearLayout expandableLayout) {
        this.fragment = fragment;
        this.hostPicker = hostPicker;
        this.expandableLayout = expandableLayout;
    }

    @Override
    public void onClick(View view) {
        fragment.onClearAllClicked(hostPicker, expandableLayout, view);
    }
}
