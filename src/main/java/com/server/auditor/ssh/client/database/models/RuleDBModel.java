/*
 * Maps a port forwarding rule row to and from ContentValues through the SyncableDBModel hook and
 * exposes it as an IPFRule, whose getters are overridden here. It is Parcelable: CREATOR reads the
 * parcel into ContentValues and reuses the row constructor. Every field has a setter, and
 * putFields writes every column, so an edit made through the setters is stored whole on the next
 * update.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;

/**
 * A stored port forwarding rule of one type ("Local Rule", "Remote Rule", "Dynamic Rule") on a
 * host.
 */
public class RuleDBModel extends SyncableDBModel implements Parcelable, IPFRule {

    /**
     * hostId, localPort and remotePort are primitives, so their columns must be non-null in any
     * row read through the ContentValues constructor, which unboxes them.
     */
    private long hostId;
    private String type;
    private String boundAddress;
    private int localPort;
    private String host;
    private int remotePort;

    public RuleDBModel(long hostId, String type, String boundAddress, int localPort, String host,
                       int remotePort) {
        this.hostId = hostId;
        this.type = type;
        this.boundAddress = boundAddress;
        this.localPort = localPort;
        this.host = host;
        this.remotePort = remotePort;
    }

    public RuleDBModel(ContentValues values) {
        super(values);
        hostId = values.getAsLong("host_id");
        type = values.getAsString("type");
        boundAddress = values.getAsString("bound_address");
        localPort = values.getAsInteger("local_port");
        host = values.getAsString("host");
        remotePort = values.getAsInteger("remote_port");
    }

    public long getHostId() {
        return hostId;
    }

    public void setHostId(long hostId) {
        this.hostId = hostId;
    }

    /**
     * The IPFRule getters return the stored fields directly, so a setter call is seen at once by
     * anything holding this rule as an IPFRule.
     */
    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getBoundAddress() {
        return boundAddress;
    }

    public void setBoundAddress(String boundAddress) {
        this.boundAddress = boundAddress;
    }

    @Override
    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    @Override
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    @Override
    protected void putFields(ContentValues values) {
        values.put("host_id", hostId);
        values.put("type", type);
        values.put("bound_address", boundAddress);
        values.put("local_port", localPort);
        values.put("host", host);
        values.put("remote_port", remotePort);
    }

    public static final Creator<RuleDBModel> CREATOR = new Creator<RuleDBModel>() {
        @Override
        public RuleDBModel createFromParcel(Parcel in) {
            // This goes through the row constructor, so the parcel must carry every column that
            // constructor unboxes.
            return new RuleDBModel(readValues(in));
        }

        @Override
        public RuleDBModel[] newArray(int size) {
            return new RuleDBModel[size];
        }
    };
}
