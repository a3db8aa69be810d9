/*
 * Common view of stored hosts and open sessions used by the screens and the lists. It extends
 * Parcelable so that any connection can be passed in a Bundle or Intent.
 */
package com.server.auditor.ssh.client.models.connections;

import android.os.Parcelable;

import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.net.URI;

/** Something the app can connect to: a stored host, an open session, a rule's host. */
public interface Connection extends Parcelable {

    /**
     * For a Host this is its stored id; for an ActiveConnection it is the session id, which is why
     * getHostId is separate.
     */
    long getId();

    /** The local id of the stored host behind this connection, or null. */
    Long getHostId();

    String getAlias();

    void setAlias(String alias);

    /** The address. */
    String getHost();

    ConnectionType getType();

    HostType getHostType();

    /**
     * May be null: Host returns null when it has neither SSH nor telnet settings.
     */
    URI getUri();

    SshProperties getSshProperties();

    TelnetProperties getTelnetProperties();

    /** The local terminal settings, or null for a connection to another machine. */
    LocalProperties getLocalProperties();

    /** The SSH settings, or empty ones when there are none. */
    SshProperties getSafeSshProperties();

    /** The telnet settings, or empty ones when there are none. */
    TelnetProperties getSafeTelnetProperties();

    Boolean getBackspaceType();

    String getColorScheme();

    void setColorScheme(String colorScheme);

    /**
     * May be null when no settings provide a size.
     */
    Integer getFontSize();
}
