package com.server.auditor.ssh.client.fragments.quickconnect;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.fragments.hostlist2.ListItem;
import com.server.auditor.ssh.client.fragments.suggestions.SuggestionsFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;
import com.server.auditor.ssh.client.utils.HostUriParser;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;

/**
 * Quick connect: a field for "user@host:port" (or an ssh:// or telnet:// link) over the
 * suggestions, which it narrows as the user types. Go connects the address typed, a tap a
 * suggestion, and a long press copies a suggestion's address into the field. An address not
 * saved yet becomes a host (the history is kept with the hosts), unless a saved one has the same
 * address, port and user.
 */
public class QuickConnectFragment extends Fragment implements SuggestionsFragment.OnSuggestionActionListener {

    /** Told when a connection is started from this screen. */
    public interface ConnectionListener {
        void onConnected(Connection connection);

        void onConnectionStarted(int connectionId, Connection connection);
    }

    /**
     * Read once, when the fragment is constructed, from the application component.
     */
    private final HostsDBAdapter hostsDBAdapter = AppComponent.getInstance().getHostsDBAdapter();
    private ConnectionListener connectionListener;
    private EditText addressEdit;
    private SuggestionsFragment suggestionsFragment;

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.quick_connect_fragment, container, false);
        addressEdit = (EditText) root.findViewById(R.id.quick_connect_edit_text);
        addressEdit.setOnEditorActionListener((view, actionId, event) -> {
            // IME actions such as Go arrive with a null event. A hardware Enter connects only on
            // key-down, so its key-up does not connect a second time.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                connect(addressEdit.getText().toString().trim());
            }
            return true;
        });
        addressEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit filters the suggestions again, including text set by a long press on
                // a suggestion.
                suggestionsFragment.filterSuggestions(s.toString());
            }
        });
        // Looked up first so that a child fragment restored after recreation is reused instead of
        // a second one being added.
        suggestionsFragment = (SuggestionsFragment) getChildFragmentManager().findFragmentById(R.id.suggestions_container);
        if (suggestionsFragment == null) {
            suggestionsFragment = new SuggestionsFragment();
            getChildFragmentManager().beginTransaction().add(R.id.suggestions_container, suggestionsFragment).commit();
        }
        suggestionsFragment.setListener(this);
        return root;
    }

    /** Connects the address typed, or shows the field's error when it does not parse. */
    private void connect(String address) {
        Host host = HostUriParser.parse(new Intent(Intent.ACTION_VIEW,
                Uri.parse(address.contains("://") ? address : "ssh://" + address)));
        // The parser returns null for text it cannot read. The error is set on the field and
        // nothing connects.
        if (host == null) {
            addressEdit.setError(getString(R.string.quick_connect_incorrect_address));
        } else {
            connect(host);
        }
    }

    private void connect(Connection connection) {
        final Host host = saved(connection);
        // The launcher gets the stored host, not the raw connection, so the session is tied to a
        // database row; both listener calls receive that same host.
        ConnectionLauncher.connectSilently(getActivity(), host, id -> {
            if (connectionListener != null) {
                connectionListener.onConnectionStarted(id, host);
                connectionListener.onConnected(host);
            }
        });
    }

    /** The saved host of the connection: its own, one with the same link, or a new one. */
    private Host saved(Connection connection) {
        // A connection already tied to a stored host (an id that is neither null nor zero) reuses
        // that row without searching.
        if (connection.getHostId() != null && connection.getHostId() != 0) {
            return hostsDBAdapter.getApplicationModel(connection.getHostId());
        }
        for (Host host : hostsDBAdapter.getItemsForBaseAdapter()) {
            // Compares the stored and new URIs with equals. The first stored host that matches
            // wins, and nothing new is written.
            if (host.getUri() != null && host.getUri().equals(connection.getUri())) {
                return host;
            }
        }
        // Telnet properties are used only when there are no SSH properties; one of the two is
        // expected to be set.
        ConnectionProperties properties = connection.getSshProperties() != null
                ? connection.getSshProperties() : connection.getTelnetProperties();
        Identity identity = properties.getIdentity();
        if (identity != null) {
            // The typed username and password are stored as a new identity through the API
            // adapter. The properties then switch to the converted model before the host is
            // posted, so the host refers to the stored identity.
            IdentityDBModel model = new IdentityDBModel(identity.getUsername(), identity.getPassword(), "", false);
            AppComponent.getInstance().getIdentityApiAdapter().postItem(model);
            properties.setIdentity(model.convertToIdentity());
        }
        // postItem returns the new host's id, which is used to read the host back as the
        // application model.
        long id = new ApiAdapter<>(hostsDBAdapter).postItem(new HostDBModel(null, connection.getHost(), null, null,
                connection.getSshProperties(), connection.getTelnetProperties()));
        return hostsDBAdapter.getApplicationModel(id);
    }

    @Override
    public void onSuggestionSelected(@NonNull ListItem listItem) {
        // A tap on a suggestion with no connection does nothing.
        if (listItem.getConnection() != null) {
            connect(listItem.getConnection());
        }
    }

    @Override
    public void onSuggestionLongSelected(@NonNull ListItem listItem) {
        // Only fills the field; nothing connects until the user confirms.
        addressEdit.setText(listItem.getDisplayText());
    }
}
