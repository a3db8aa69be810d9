/*
 * parse reads the intent's data URI and picks SSH or Telnet properties from the scheme. It checks
 * the host with AddressParser, copies an explicit port and any user and password into the
 * properties, and wraps them in a new Host under the chosen connection type.
 */
package com.server.auditor.ssh.client.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.util.Locale;

/**
 * Turns a link opened with the app, "ssh://[user[:password]@]host[:port]" or
 * "telnet://[user[:password]@]host[:port]", into an unsaved host to connect to.
 */
public final class HostUriParser {

    private HostUriParser() {
    }

    /**
     * The host of the intent's link, or null when there is no link, its scheme is neither ssh nor
     * telnet, or its address is not valid.
     */
    public static Host parse(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || uri.getScheme() == null) {
            return null;
        }
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        ConnectionProperties properties;
        ConnectionType type;
        if ("ssh".equals(scheme)) {
            properties = new SshProperties();
            type = ConnectionType.ssh;
        } else if ("telnet".equals(scheme)) {
            properties = new TelnetProperties();
            type = ConnectionType.telnet;
        } else {
            return null;
        }
        String address = uri.getHost();
        // A link without a host yields null here, which isValidAddress rejects.
        if (!AddressParser.isValidAddress(address)) {
            return null;
        }
        // getPort is -1 when the link has no port, so the properties keep their own default.
        if (uri.getPort() > 0) {
            properties.setPort(uri.getPort());
        }
        String userInfo = uri.getUserInfo();
        if (!TextUtils.isEmpty(userInfo)) {
            // Splits at the first colon only, so "root:a:b" gives user "root" and password "a:b".
            // Without a colon, the password stays null.
            int colon = userInfo.indexOf(':');
            String username = colon < 0 ? userInfo : userInfo.substring(0, colon);
            String password = colon < 0 ? null : userInfo.substring(colon + 1);
            properties.setIdentity(new Identity(username, password, null, false));
        }
        Host host = new Host(address);
        host.setConfig(type, properties);
        return host;
    }
}
