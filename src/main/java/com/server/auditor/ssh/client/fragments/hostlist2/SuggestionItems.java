/*
 * Factory for suggestion-list rows. Action rows, network hosts and saved hosts all become the
 * private Row class, with item type 0, a title, a subtitle, an icon and an optional connection;
 * history entries become HostItem and section headers HeaderItem. Every factory stamps the
 * section's title resource on the row.
 */
package com.server.auditor.ssh.client.fragments.hostlist2;

import android.graphics.Typeface;
import android.net.nsd.NsdServiceInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.icons.OsIconFactory;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.utils.TextFormatter;

import java.util.Locale;

/**
 * Makes the rows of the suggestion lists, each under the section named by its title resource: an
 * action, a host found on the local network, a history entry, a saved host and a section header.
 */
public final class SuggestionItems {

    private SuggestionItems() {
    }

    /** A row that stands for an action (its action key) rather than a connection. */
    public static ListItem create(String text, int iconRes, int titleResId, String action) {
        // Action rows have an empty subtitle and no connection, so getDisplayText falls back to
        // the title.
        return new Row(action, text, "", OsIconFactory.fromDrawable(iconRes), null, titleResId);
    }

    /** A host found on the local network: telnet for a telnet service, else SSH. */
    public static ListItem create(NsdServiceInfo serviceInfo, int titleResId) {
        // The host is addressed by the resolved IP text, not by the advertised service name.
        Host host = new Host(serviceInfo.getHost().getHostAddress());
        // Example: the service type "_telnet._tcp." gives a telnet host; "_ssh._tcp." or any other
        // type gives SSH.
        boolean telnet = serviceInfo.getServiceType().contains("_telnet");
        ConnectionProperties properties = telnet ? new TelnetProperties() : new SshProperties();
        properties.setPort(serviceInfo.getPort());
        host.setConfig(telnet ? ConnectionType.telnet : ConnectionType.ssh, properties);
        // The title is the advertised service name and the subtitle the host's URI.
        return new Row("", serviceInfo.getServiceName(), String.valueOf(host.getUri()), OsIconFactory.Unknown, host,
                titleResId);
    }

    public static ListItem create(UsedHost usedHost, int titleResId) {
        // History rows get their section resource after construction.
        ListItem item = new HostItem(usedHost, 0);
        item.setTitleResId(titleResId);
        return item;
    }

    public static ListItem create(Host host, int titleResId) {
        // Saved hosts show their header text as title, their URI as subtitle and the icon of their
        // OS type.
        return new Row("", host.getHeaderText(), String.valueOf(host.getUri()),
                OsIconFactory.getIcon(host.getOsModelType()), host, titleResId);
    }

    /** The header row of a section. */
    public static ListItem createHeader(int titleResId) {
        // The title is resolved to text at once from the application context; the resource id is
        // stored as well.
        ListItem item = new HeaderItem(TermiusApplication.getAppContext().getString(titleResId), -1, "");
        item.setTitleResId(titleResId);
        return item;
    }

    private static final class Row extends ListItem {

        private final String subtitle;
        private final OsIconFactory icon;
        private final Connection connection;

        Row(String action, String title, String subtitle, OsIconFactory icon, Connection connection, int titleResId) {
            // Every Row uses item type 0, whatever it stands for.
            super(0, action);
            setTitle(title);
            setTitleResId(titleResId);
            this.subtitle = subtitle;
            this.icon = icon;
            this.connection = connection;
        }

        @NonNull
        @Override
        public CharSequence formatTitle(String[] pattern) {
            // Search words are shown in bold, in the subtitle as in the title.
            return TextFormatter.highlight(pattern, "", Typeface.BOLD, getTitle());
        }

        @NonNull
        @Override
        public CharSequence formatSubtitle(String[] pattern, boolean useMonospaceFont) {
            return TextFormatter.highlight(pattern, "", Typeface.BOLD, subtitle);
        }

        @Override
        public boolean matchesFilter(String filter) {
            // Title and subtitle are lowered with Locale.ROOT and searched as one string, but the
            // filter is used as given, so callers must pass it in lower case.
            return (getTitle() + " " + subtitle).toLowerCase(Locale.ROOT).contains(filter);
        }

        @Nullable
        @Override
        public OsIconFactory getTheme() {
            return icon;
        }

        @Nullable
        @Override
        public Connection getConnection() {
            return connection;
        }

        @NonNull
        @Override
        public String getDisplayText() {
            // Rows without a connection, such as action rows, show their title; the others show
            // the connection's URI or host.
            return connection == null ? getTitle().toString() : formatConnectionString(connection);
        }
    }
}
