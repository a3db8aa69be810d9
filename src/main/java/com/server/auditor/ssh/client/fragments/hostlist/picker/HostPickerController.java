/*
 * Builds one HostChooserFragment in port-forwarding mode at the root group and reuses it for every
 * opening. attachTo inflates the picker layout into a root view and makes that view clickable.
 * Each click swaps the chooser in or out of the container through the back stack. When a host is
 * picked, the controller pops the chooser and then tells the outer listener.
 */
package com.server.auditor.ssh.client.fragments.hostlist.picker;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostlist.BaseHostsFragment;
import com.server.auditor.ssh.client.models.Host;

import java.util.List;

public final class HostPickerController {
    private int containerId;
    private FragmentManager fragmentManager;
    private HostChooserFragment chooser;
    private Context context;
    private HostChooserFragment.HostListener listener;

    public HostPickerController(Context context, FragmentManager fragmentManager, int containerId,
                                HostChooserFragment.HostListener listener) {
        // One chooser instance serves every show, so hosts given through setHosts stay between
        // openings.
        chooser = new HostChooserFragment();

        this.context = context;
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        this.listener = listener;

        chooser.setPickerMode(BaseHostsFragment.ConnectionType.PortForwarding);
        chooser.openGroup(null);
        chooser.setListener(new ControllerHostListener(this));
    }

    /**
     * The chooser counts as shown only while it is the fragment in the container.
     */
    private boolean isChooserShown() {
        Fragment fragment = fragmentManager.findFragmentById(containerId);
        return fragment instanceof HostChooserFragment;
    }

    private void showChooser() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Adding to the back stack is what lets hideChooser's popBackStack bring back the previous
        // fragment.
        transaction
                .replace(containerId, chooser)
                .addToBackStack(null);
        transaction.commit();
    }

    private boolean hideChooser() {
        if (isChooserShown()) {
            fragmentManager.popBackStack();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Works as a toggle: the first click shows the chooser, and the next click pops it.
     */
    final void onPickerClicked(View view) {
        if (isChooserShown()) {
            hideChooser();
        } else {
            showChooser();
        }
    }

    public void attachTo(ViewGroup rootView) {
        // Passing rootView as the parent attaches the inflated layout to it directly.
        LayoutInflater.from(context).inflate(R.layout.chaining_host_picker, rootView);
        rootView.setOnClickListener(new ControllerClickListener(this));
    }

    final void onHostPicked(Host host) {
        // The chooser is popped before the listener runs, so the listener sees the screen that was
        // under it.
        hideChooser();
        listener.onHostSelected(host);
    }

    public void setHosts(List<Host> hosts) {
        chooser.setHosts(hosts);
    }
}
