/*
 * Shows the presenter's known hosts in a plain ListView whose rows match the knownHosts list index
 * for index. refresh rebuilds both together, so a tap or long press at a position maps to the
 * KnownHost at the same index. A delete goes through a confirmation dialog and then to the
 * presenter. The presenter must be set before the view is created, or the first load does nothing.
 */
package com.server.auditor.ssh.client.fragments.knownhosts;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;
import com.server.auditor.ssh.client.models.KnownHost;

import java.util.ArrayList;
import java.util.List;

/**
 * The host keys accepted so far, as "host key-type": a tap opens one, a long press asks whether to
 * delete it.
 */
public class KnownHostsFragment extends Fragment implements SelectionActionListener {

    /**
     * Kept parallel to the adapter's strings; a ListView position indexes straight into this list.
     */
    private final List<KnownHost> knownHosts = new ArrayList<>();
    private KnownHostsPresenter presenter;
    private ArrayAdapter<String> adapter;

    public void setPresenter(KnownHostsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public int getTitleResId() {
        return R.string.known_hosts;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                presenter.onKnownHostClicked(knownHosts.get(position)));
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            // Captured before the dialog opens, so the confirmation deletes the entry that was
            // pressed even if the list reloads while the dialog is showing.
            final KnownHost knownHost = knownHosts.get(position);
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.known_host_delete, knownHost.getHost()))
                    .setPositiveButton(R.string.delete, (dialog, which) -> presenter.delete(knownHost))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            // Returning true consumes the long press, so the item click does not fire as well.
            return true;
        });
        refresh();
        return listView;
    }

    /** Reads the known hosts again. */
    public void refresh() {
        // Returns quietly until both onCreateView has made the adapter and setPresenter has run,
        // so callers may call it at any time.
        if (adapter == null || presenter == null) {
            return;
        }
        knownHosts.clear();
        knownHosts.addAll(presenter.getKnownHosts());
        adapter.clear();
        for (KnownHost knownHost : knownHosts) {
            adapter.add(knownHost.getHost() + " " + knownHost.getKeyType());
        }
    }
}
