/*
 * Wraps a Connection and forwards most getters to it, but keeps the id, alias, color scheme and
 * command history itself, so a session can be renamed or recolored without touching the stored
 * connection. The alias and color scheme start as copies of the wrapped connection's values. In a
 * Parcel it travels as the wrapped connection followed by its own fields in a fixed order, which
 * createFromParcel reads back.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;

import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.valmenex.terminal.transport.core.types.OsType;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * An open session's connection: the connection it was opened with, under the session's id, with
 * its own alias and color scheme (renaming a tab changes only the session) and the commands typed
 * in it.
 */
public class ActiveConnection implements Connection {

    private final Connection connection;
    /**
     * Zero until setId is called. getId returns this value, while getHostId still reads through to
     * the wrapped connection.
     */
    private long id;
    private String alias;
    private String colorScheme;
    /**
     * The same list is returned by getHistoryCommands, so callers can change it directly.
     * createFromParcel also fills this list in place.
     */
    private List<String> historyCommands = new ArrayList<>();

    public ActiveConnection(Connection connection) {
        this.connection = connection;
        alias = connection.getAlias();
        colorScheme = connection.getColorScheme();
    }

    /** The session id. */
    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public Long getHostId() {
        // Read from the wrapped connection, so a session of a stored host still points at that
        // host even though getId is the session id.
        return connection.getHostId();
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The connection this session was opened with, to open a second session of the same host. */
    public Connection cloneConnection() {
        // Returns the wrapped object itself, not a copy, so any change made to it also shows
        // through this session's forwarded getters.
        return connection;
    }

    public List<String> getHistoryCommands() {
        return historyCommands;
    }

    /** The system of the stored host behind the session, Unknown for other connections. */
    public OsType getOsModelType() {
        // Only a directly wrapped Host is checked. An ActiveConnection that wraps another
        // ActiveConnection gets Unknown, even if the inner one wraps a Host.
        return connection instanceof Host ? ((Host) connection).getOsModelType() : OsType.Unknown;
    }

    @Override
    public String getHost() {
        return connection.getHost();
    }

    @Override
    public ConnectionType getType() {
        return connection.getType();
    }

    @Override
    public HostType getHostType() {
        return connection.getHostType();
    }

    @Override
    public URI getUri() {
        return connection.getUri();
    }

    @Override
    public SshProperties getSshProperties() {
        return connection.getSshProperties();
    }

    @Override
    public TelnetProperties getTelnetProperties() {
        return connection.getTelnetProperties();
    }

    @Override
    public LocalProperties getLocalProperties() {
        return connection.getLocalProperties();
    }

    @Override
    public SshProperties getSafeSshProperties() {
        return connection.getSafeSshProperties();
    }

    @Override
    public TelnetProperties getSafeTelnetProperties() {
        return connection.getSafeTelnetProperties();
    }

    @Override
    public Boolean getBackspaceType() {
        return connection.getBackspaceType();
    }

    @Override
    public String getColorScheme() {
        return colorScheme;
    }

    @Override
    public void setColorScheme(String colorScheme) {
        this.colorScheme = colorScheme;
    }

    @Override
    public Integer getFontSize() {
        // Unlike the color scheme, the font size is not kept per session, so it always reflects
        // the wrapped connection.
        return connection.getFontSize();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (connection, id, alias, color scheme, history) must match the reads in
        // createFromParcel.
        dest.writeParcelable(connection, flags);
        dest.writeLong(id);
        dest.writeString(alias);
        dest.writeString(colorScheme);
        dest.writeStringList(historyCommands);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ActiveConnection> CREATOR = new Creator<ActiveConnection>() {
        @Override
        public ActiveConnection createFromParcel(Parcel in) {
            // The constructor copies the alias and color scheme from the connection, and the reads
            // that follow overwrite them with the session's own values.
            ActiveConnection active = new ActiveConnection(
                    (Connection) in.readParcelable(ActiveConnection.class.getClassLoader()));
            active.id = in.readLong();
            active.alias = in.readString();
            active.colorScheme = in.readString();
            // Appends into the empty list created by the field initializer.
            in.readStringList(active.historyCommands);
            return active;
        }

        @Override
        public ActiveConnection[] newArray(int size) {
            return new ActiveConnection[size];
        }
    };
}
