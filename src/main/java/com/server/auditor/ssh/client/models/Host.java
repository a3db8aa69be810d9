/*
 * Models a connection target that is either remote, with optional SSH and telnet settings, or
 * local, with terminal settings. Its protocol type, URI, color scheme and font size are all
 * derived from which settings are present, and SSH takes precedence over telnet. Parceling records
 * the runtime class and serializes the fields with Gson, so subclasses such as UsedHost come back
 * as themselves.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.valmenex.terminal.transport.core.types.OsType;

import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * A stored host as the screens use it, with its group and its SSH and telnet settings. In a Parcel
 * it travels as its class name and its fields as JSON, with the identity and startup snippet.
 */
public class Host implements Connection {

    /**
     * Excluding only static fields replaces Gson's default, which skips both static and transient
     * fields, so the transient identity and startup snippet inside the settings are written as
     * well.
     */
    private static final Gson PARCEL_GSON = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.STATIC).create();

    private long id;
    private String alias;
    private String host;
    private GroupDBModel group;
    /**
     * Defaults to remote; only the LocalProperties constructors set it to local.
     */
    private HostType hostType = HostType.remote;
    /**
     * Unknown unless the full constructor is given another value.
     */
    private OsType osModelType = OsType.Unknown;
    private SshProperties sshProperties;
    private TelnetProperties telnetProperties;
    private LocalProperties localProperties;
    private Boolean backspaceType;
    /**
     * Null unless setColorScheme was called; in that case getColorScheme falls back to the
     * protocol settings.
     */
    private String colorScheme;

    /**
     * Creates a bare remote host with only an address: id 0, no alias and no settings, so getType
     * gives none and getUri gives null.
     */
    public Host(String host) {
        this.host = host;
    }

    /** A terminal on the device's own shell. */
    public Host(LocalProperties localProperties) {
        this.hostType = HostType.local;
        this.localProperties = localProperties;
    }

    /** A stored local terminal. */
    public Host(long id, String alias, GroupDBModel group, LocalProperties localProperties) {
        // Chains to the local constructor so the host type is local before the stored fields are
        // set.
        this(localProperties);
        this.id = id;
        this.alias = alias;
        this.group = group;
    }

    public Host(long id, String alias, String host, GroupDBModel group, OsType osModelType,
                Boolean backspaceType, SshProperties sshProperties, TelnetProperties telnetProperties) {
        this.id = id;
        this.osModelType = osModelType;
        this.alias = alias;
        this.host = host;
        this.group = group;
        this.backspaceType = backspaceType;
        this.sshProperties = sshProperties;
        this.telnetProperties = telnetProperties;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public Long getHostId() {
        // Same value as getId, boxed, because a Host is its own stored host.
        return id;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getHost() {
        return host;
    }

    public GroupDBModel getGroup() {
        return group;
    }

    /** The alias, or the address for a host without one. */
    public String getHeaderText() {
        return TextUtils.isEmpty(alias) ? host : alias;
    }

    /** "user@address", or the address alone when no username is set. */
    public String getReadableHostname() {
        String user = getSafeSshProperties().getUser();
        if (TextUtils.isEmpty(user)) {
            user = getSafeTelnetProperties().getUser();
        }
        return TextUtils.isEmpty(user) ? host : user + "@" + host;
    }

    public OsType getOsModelType() {
        return osModelType;
    }

    @Override
    public HostType getHostType() {
        return hostType;
    }

    @Override
    public ConnectionType getType() {
        // Local wins over any remote settings. Otherwise the result depends on which of SSH and
        // telnet are set; for example, both present gives both_ssh_telnet.
        if (hostType == HostType.local) {
            return ConnectionType.local;
        }
        if (sshProperties != null && telnetProperties != null) {
            return ConnectionType.both_ssh_telnet;
        }
        if (sshProperties != null) {
            return ConnectionType.ssh;
        }
        return telnetProperties != null ? ConnectionType.telnet : ConnectionType.none;
    }

    /** For example ssh://user@example.com:22; null for a host without SSH or telnet settings. */
    @Override
    public URI getUri() {
        // SSH is preferred when both are present, and the scheme below is chosen by the same test.
        ConnectionProperties properties = sshProperties != null ? sshProperties : telnetProperties;
        if (properties == null) {
            return null;
        }
        try {
            // The user goes into the user-info part and is left out when null. A missing or zero
            // port becomes the protocol default through getPortOrDefaultValue.
            return new URI(sshProperties != null ? "ssh" : "telnet", properties.getUser(), host,
                    properties.getPortOrDefaultValue(), null, null, null);
        } catch (URISyntaxException e) {
            // If the assembled URI does not parse, the caller gets null, the same as for a host
            // without settings.
            return null;
        }
    }

    @Override
    public SshProperties getSshProperties() {
        return sshProperties;
    }

    @Override
    public TelnetProperties getTelnetProperties() {
        return telnetProperties;
    }

    @Override
    public LocalProperties getLocalProperties() {
        return localProperties;
    }

    @Override
    public SshProperties getSafeSshProperties() {
        // When no SSH settings exist, each call returns a fresh empty object, so changes made to
        // it are not kept on the host.
        return sshProperties == null ? new SshProperties() : sshProperties;
    }

    @Override
    public TelnetProperties getSafeTelnetProperties() {
        return telnetProperties == null ? new TelnetProperties() : telnetProperties;
    }

    /** Replaces the settings of one protocol; null removes them. */
    public void setConfig(ConnectionType type, ConnectionProperties properties) {
        // Only ssh and telnet are handled; any other type leaves the host unchanged. The cast
        // throws ClassCastException if the properties do not match the type.
        if (type == ConnectionType.ssh) {
            sshProperties = (SshProperties) properties;
        } else if (type == ConnectionType.telnet) {
            telnetProperties = (TelnetProperties) properties;
        }
    }

    @Override
    public Boolean getBackspaceType() {
        return backspaceType;
    }

    /** A color scheme set on this object, else the one of the SSH or telnet settings. */
    @Override
    public String getColorScheme() {
        // With SSH scheme A and telnet scheme B this returns A. Telnet is consulted only when
        // there are no SSH settings at all, even if the SSH scheme is null.
        if (colorScheme != null) {
            return colorScheme;
        }
        if (sshProperties != null) {
            return sshProperties.getColorScheme();
        }
        return telnetProperties == null ? null : telnetProperties.getColorScheme();
    }

    @Override
    public void setColorScheme(String colorScheme) {
        this.colorScheme = colorScheme;
    }

    @Override
    public Integer getFontSize() {
        // Same precedence: SSH settings hide telnet's, even when their size is null.
        if (sshProperties != null) {
            return sshProperties.getFontSize();
        }
        return telnetProperties == null ? null : telnetProperties.getFontSize();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The runtime class name goes first so that CREATOR can build the right subclass.
        dest.writeString(getClass().getName());
        dest.writeString(PARCEL_GSON.toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Host> CREATOR = new Creator<Host>() {
        @Override
        public Host createFromParcel(Parcel in) {
            try {
                // Reads in the order written: class name, then JSON. An unknown class name raises
                // IllegalStateException rather than returning null.
                Class<?> type = Class.forName(in.readString());
                return (Host) PARCEL_GSON.fromJson(in.readString(), type);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Host[] newArray(int size) {
            return new Host[size];
        }
    };
}
