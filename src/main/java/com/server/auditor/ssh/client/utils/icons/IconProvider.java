/*
 * Builds the second line of host and connection rows from a connection's type and user.
 * getDescription gives the plain text, and getConnectionInfo runs it through TextFormatter so
 * search words show in bold.
 */
package com.server.auditor.ssh.client.utils.icons;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.utils.TextFormatter;

/**
 * The second line of host and connection rows: the protocols and the user,
 * such as "ssh, telnet, root".
 */
public class IconProvider {

    private final Context context;

    public IconProvider(Context context) {
        this.context = context;
    }

    public CharSequence getDescription(Connection connection) {
        ConnectionType type = connection.getType();
        // A local terminal has no protocol or user, so it gets a fixed label.
        if (type == ConnectionType.local) {
            return context.getString(R.string.local_terminal);
        }
        StringBuilder description = new StringBuilder();
        if (type == ConnectionType.ssh || type == ConnectionType.both_ssh_telnet) {
            description.append("ssh");
        }
        if (type == ConnectionType.telnet || type == ConnectionType.both_ssh_telnet) {
            // The comma is added only when "ssh" came first, so telnet alone reads "telnet".
            description.append(description.length() > 0 ? ", " : "").append("telnet");
        }
        // The telnet user is used only for telnet-only connections; with both protocols the SSH
        // user is shown.
        String user = type == ConnectionType.telnet
                ? connection.getSafeTelnetProperties().getUser()
                : connection.getSafeSshProperties().getUser();
        // The user is shown only after a protocol, so a connection of type none gives "" even with
        // a user. Type both_ssh_telnet with user root gives "ssh, telnet, root".
        if (description.length() > 0 && !TextUtils.isEmpty(user)) {
            description.append(", ").append(user);
        }
        return description.toString();
    }

    /**
     * The description with the search words in bold; empty when there is nothing to show.
     */
    public SpannableStringBuilder getConnectionInfo(Host host, String[] highlightWords) {
        // A Host is passed where getDescription takes a Connection. Null words leave the text
        // unmarked.
        return TextFormatter.highlight(highlightWords, "", Typeface.BOLD, getDescription(host));
    }
}
