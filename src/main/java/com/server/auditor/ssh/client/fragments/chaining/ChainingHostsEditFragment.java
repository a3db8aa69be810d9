/*
 * Edits the ordered list of hosts that a connection to one named host passes through, starting
 * from an optional existing ChainingHost. onCreate reads the values stored by newInstance and
 * copies the hops into a private working list, which feeds both the RecyclerView adapter and the
 * host picker. A host chosen in the picker is only held as pending, and it is prepended to the
 * list the next time setupViews runs. Clear all empties the list and collapses the expandable
 * section. Saving writes the working list into the ChainingHost, creating one if needed, reports
 * it to the listener and pops the back stack.
 */
package com.server.auditor.ssh.client.fragments.chaining;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.common.hosts.HostsAdapter;
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;
import com.server.auditor.ssh.client.fragments.hostlist.picker.HostPickerController;
import com.server.auditor.ssh.client.fragments.hostedit.EditorMenuFragment;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

public class ChainingHostsEditFragment extends EditorMenuFragment implements SelectionActionListener {

    static final String BUNDLE_EDITED_HOST = "bundle_edited_host";
    private static final String BUNDLE_HOST_KEY= "bundle_host_key";
    private static final String BUNDLE_CHAINING_HOSTS_KEY= "bundle_chaining_hosts_key";
    private Button clearAllButton;
    private TextView connectionText;

    private ChainingHostsListener listener;
    /**
     * Working copy of the chain; index 0 is the host named in the connection-to text. It is filled
     * from chainingHost in onCreate, changed by the picker and by clear all, and written back only
     * in save.
     */
    private List<Host> hosts = new ArrayList<>();
    private HostsAdapter hostsAdapter;
    private String hostName;
    /**
     * Stays null when no chain was passed in, until save builds one.
     */
    private ChainingHost chainingHost;
    private Host editedHost;
    /**
     * Host chosen in the picker but not yet in the list; set through HostPickerListenerAdapter and
     * cleared as soon as setupViews prepends it.
     */
    private Host pendingHost;

    /**
     * All three values go into the arguments so onCreate can read them back; the two nullable ones
     * are stored even when they are null.
     */
    public static ChainingHostsEditFragment newInstance(@NonNull String hostName, @Nullable ChainingHost chainingHost, @Nullable Host editedHost) {
        ChainingHostsEditFragment chainingHostsEditFragment = new ChainingHostsEditFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_HOST_KEY, hostName);
        args.putParcelable(BUNDLE_CHAINING_HOSTS_KEY, chainingHost);
        args.putParcelable(BUNDLE_EDITED_HOST, editedHost);
        chainingHostsEditFragment.setArguments(args);
        return chainingHostsEditFragment;
    }

    @Override
    public boolean isSaveEnabled() {
        // Returning false makes EditorMenuFragment draw the save icon at the half alpha value;
        // tapping the save item still calls save.
        return false;
    }

    @Override
    public void onViewReady() {

    }

    @Override
    public int getTitleResId() {
        return R.string.edit_chain;
    }

    @Override
    protected void save() {
        if (listener != null) {
            // An existing ChainingHost keeps its identity and only gets the new list; otherwise a
            // new one is built around the working list with a null first argument.
            if (chainingHost != null) {
                chainingHost.setHostList(hosts);
            } else {
                chainingHost = new ChainingHost(null, hosts);
            }
            listener.onChainingHostChanged(chainingHost);
        }
        chainingHost.setHostList(hosts);
        // Leaves the editor only after the listener has been told about the result.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each field is set only when its key is present; a missing key leaves the field null.
        if (getArguments() != null) {
            if (getArguments().containsKey(BUNDLE_HOST_KEY)) {
                hostName = getArguments().getString(BUNDLE_HOST_KEY);
            }
            if (getArguments().containsKey(BUNDLE_CHAINING_HOSTS_KEY)) {
                chainingHost = getArguments().getParcelable(BUNDLE_CHAINING_HOSTS_KEY);
            }
            if (getArguments().containsKey(BUNDLE_EDITED_HOST)) {
                editedHost = getArguments().getParcelable(BUNDLE_EDITED_HOST);
            }
        }

        // Copies the hops into hosts, so adding or clearing entries does not change the
        // ChainingHost's own list before save.
        if (chainingHost != null) {
            hosts.addAll(chainingHost.getHostList());
        }
        // Created once per fragment instance, so the same adapter and its items are reused each
        // time onCreateView runs.
        hostsAdapter = new HostsAdapter(getContext());
        hostsAdapter.setItems(hosts);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.chaining_hosts_edit_fragment, container, false);
        setupViews(view);
        return wrapWithLayout(view, R.layout.base_fragment_layout);
    }

    private void setupViews(final View root) {
        // The picker opens its chooser in R.id.content_frame and reports the choice through
        // HostPickerListenerAdapter, which only stores it as pendingHost.
        final HostPickerController hostPicker = new HostPickerController(getActivity(), getFragmentManager(),
                R.id.content_frame, new HostPickerListenerAdapter(this));
        hostPicker.attachTo((ViewGroup) root.findViewById(R.id.host_picker_root));

        final ExpandableLinearLayout expandableLayout = (ExpandableLinearLayout) root.findViewById(R.id.expandable_layout);
        expandableLayout.setDuration(500);
        expandableLayout.initLayout();
        // After initLayout the current position is recorded as the closed position, so collapse in
        // onClearAllClicked returns the section to the size it had here.
        expandableLayout.setClosePosition(expandableLayout.getCurrentPosition());

        // A host picked while this view was away is added now as the first hop, in both hosts and
        // the adapter. Clearing it keeps a later rebuild from adding it twice.
        if (pendingHost != null) {
            hosts.add(0, pendingHost);
            hostsAdapter.addHost(pendingHost);
            pendingHost = null;
        }

        connectionText = (TextView) root.findViewById(R.id.connectionToTextView);
        // The text first names the target host; updateHostList replaces it with the first hop when
        // the list is not empty.
        connectionText.setText(String.format(getString(R.string.chaining_connection_to), hostName));
        updateHostList(hostPicker);

        RecyclerView hostsRecyclerView = (RecyclerView) root.findViewById(R.id.hostsRecyclerView);
        hostsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        hostsRecyclerView.getItemAnimator().setAddDuration(500);
        hostsRecyclerView.getItemAnimator().setRemoveDuration(500);
        hostsRecyclerView.getItemAnimator().setMoveDuration(500);
        hostsRecyclerView.getItemAnimator().setChangeDuration(500);

        // Vertical scrolling is turned off for this list, so it does not scroll within its own
        // bounds.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        hostsRecyclerView.setLayoutManager(linearLayoutManager);
        hostsRecyclerView.setAdapter(hostsAdapter);

        TextView finalHostTextView = (TextView) root.findViewById(R.id.finalHostTextView);
        finalHostTextView.setText(hostName);

        // INVISIBLE rather than GONE keeps the button's space in the layout while the chain is
        // empty.
        clearAllButton = (Button) root.findViewById(R.id.clearAllButton);
        if (hosts.size() > 0) {
            clearAllButton.setVisibility(View.VISIBLE);
        } else {
            clearAllButton.setVisibility(View.INVISIBLE);
        }

        View.OnClickListener onClickListener = new ClearAllClickListener(this, hostPicker, expandableLayout);
        clearAllButton.setOnClickListener(onClickListener);
    }

    /**
     * Empties both the working list and the adapter, then refreshes the picker and the connection
     * text, which falls back to hostName. chainingHost is not touched until save.
     */
    final void onClearAllClicked(HostPickerController hostPicker, ExpandableLinearLayout expandableLayout, View view) {
        hosts.clear();
        hostsAdapter.clear();
        updateHostList(hostPicker);
        expandableLayout.collapse();
        clearAllButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Gives the picker the edited host followed by the current chain, and leaves the edited host
     * out when it is already a hop. For example, editedHost E with hosts [A, B] gives [E, A, B],
     * while hosts [E, A] gives [E, A]. connectionText is null only before setupViews has looked it
     * up.
     */
    private void updateHostList(HostPickerController hostPicker) {
        List<Host> hostList = new ArrayList<>();
        if (editedHost != null && !hosts.contains(editedHost)) {
            hostList.add(editedHost);
        }
        hostList.addAll(hosts);
        hostPicker.setHosts(hostList);
        if (connectionText != null) {
            connectionText.setText(String.format(getString(R.string.chaining_connection_to),
                    hosts.isEmpty() ? hostName : hosts.get(0).getReadableHostname()));
        }
    }

    /**
     * The listener is kept in a plain field and not in the arguments; save reports only when it is
     * set.
     */
    public void setListener(ChainingHostsListener listener) {
        this.listener = listener;
    }

    /**
     * Called from HostPickerListenerAdapter; the host takes effect only on the next setupViews
     * call.
     */
    final void setPendingHost(Host host) {
        pendingHost = host;
    }

    /**
     * Receives the edited ChainingHost from save, just before the fragment pops itself off the
     * back stack.
     */
    public interface ChainingHostsListener {
        void onChainingHostChanged(ChainingHost newChainingHost);
    }
}
