/*
 * List row for a host from history, backed by a UsedHost. The title is its creation date and the
 * subtitle its formatted address. Filtering checks the connection URI, and the display text
 * depends on the connection type. formatAddress, formatDate and formatConnectionString are
 * inherited from ListItem.
 */
package com.server.auditor.ssh.client.fragments.hostlist2;

import android.support.annotation.NonNull;

import com.server.auditor.ssh.client.icons.OsIconFactory;
import com.server.auditor.ssh.client.utils.TextFormatter;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

import java.util.Locale;

class HostItem extends ListItem {

    private Connection connection;
    private final String[] titles;
    private final OsIconFactory theme;

    public HostItem(@NonNull UsedHost usedHost, int viewType) {
        super(viewType, "");
        this.connection = usedHost;
        this.titles = new String[] {
            formatAddress(usedHost),
        };
        setTitle((CharSequence)formatDate(usedHost.getCreatedAt()));
        theme = OsIconFactory.HISTORY;
    }

    @NonNull
    @Override
    public CharSequence formatTitle(String[] pattern) {
        // Highlights parts of the date title that match the search pattern.
        return TextFormatter.highlight(pattern, "", 1, getTitle());
    }

    @NonNull
    @Override
    public CharSequence formatSubtitle(String[] pattern, boolean useMonospaceFont) {
        // Highlights the address array with the pattern; useMonospaceFont is not used.
        return TextFormatter.highlight(pattern, "", 1, titles);
    }

    @Override
    public boolean matchesFilter(String filter) {
        Connection host = getConnection();
        // A connection with a null URI never matches. The URI is lowercased but the filter is not,
        // so a filter with capital letters finds no match.
        return host.getUri() != null && host.getUri().toString().toLowerCase(Locale.getDefault()).contains(filter);
    }

    @NonNull
    @Override
    public OsIconFactory getTheme() {
        return theme;
    }

    @NonNull
    @Override
    public Connection getConnection() {
        return connection;
    }

    @NonNull
    @Override
    public String getDisplayText() {
        // Connections of type both_ssh_telnet show the bare host, and every other type shows the
        // formatted connection string.
        return getConnection().getType() != ConnectionType.both_ssh_telnet ? formatConnectionString(getConnection()) : getConnection().getHost();
    }
}
