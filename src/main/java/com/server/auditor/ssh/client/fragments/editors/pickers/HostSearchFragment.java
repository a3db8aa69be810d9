/*
 * Fills a list while the network search runs. Each service found becomes both a Host, kept in
 * hosts, and a text row in the adapter, added in the same order, so a row's position also indexes
 * its host. The search starts when the view is made and stops when the view is destroyed. A tap
 * wraps the matching host in ParsedUriData for the listener.
 */
package com.server.auditor.ssh.client.fragments.editors.pickers;

import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.server.auditor.ssh.client.fragments.discovery.LanHostFinder;
import com.server.auditor.ssh.client.fragments.discovery.LoggingDiscoveryListener;
import com.server.auditor.ssh.client.fragments.hostedit.chooser.CharsetPicker;
import com.server.auditor.ssh.client.fragments.hostlist2.ParsedUriData;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.valmenex.terminal.transport.core.types.OsType;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the local network (DNS-SD) for hosts and lists each one found as "name (address:port)";
 * a tap hands it to the listener as a host with that address and SSH port, and goes back.
 */
public class HostSearchFragment extends ListFragment {

    private final List<Host> hosts = new ArrayList<>();
    private CharsetPicker.CharsetSelectionListener listener;
    private LanHostFinder finder;
    private ArrayAdapter<String> adapter;

    public void setListener(CharsetPicker.CharsetSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A recreated view starts from an empty host list, matching its new empty adapter.
        hosts.clear();
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        setListAdapter(adapter);
        finder = new LanHostFinder(getActivity());
        finder.findLanHosts(new LoggingDiscoveryListener() {
            @Override
            public void onServiceFound(NsdServiceInfo service) {
                SshProperties ssh = new SshProperties();
                // The only SSH setting filled in is the port the service reported.
                ssh.setPort(service.getPort());
                String address = service.getHost().getHostAddress();
                hosts.add(new Host(0, service.getServiceName(), address, null, OsType.Unknown, null, ssh, null));
                adapter.add(service.getServiceName() + " (" + address + ":" + service.getPort() + ")");
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Stops the search so no more results arrive for a view that is gone.
        finder.stop();
        super.onDestroyView();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        // The listener must be set before any tap; after handing the host over, the fragment
        // leaves the back stack.
        listener.onSelected(new ParsedUriData(hosts.get(position)));
        getFragmentManager().popBackStack();
    }
}
