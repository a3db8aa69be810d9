/*
 * Holds an ordered list of jump hosts plus an optional stored id, builds a display header from
 * them, and can be written to a Parcel. The list is shared, not copied: the constructor and the
 * setter keep the caller's list, and the getter returns it.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosts an SSH connection jumps through, in order. The header names them as the SSH settings
 * show it, for example "jump, bastion".
 */
public class ChainingHost implements Parcelable {

    /** The local id of the stored chain, null while it is not stored. */
    private Long id;
    private List<Host> hostList;

    public ChainingHost() {
        this(null, new ArrayList<Host>());
    }

    public ChainingHost(Long id, List<Host> hostList) {
        this.id = id;
        this.hostList = hostList;
    }

    public List<Host> getHostList() {
        return hostList;
    }

    public void setHostList(List<Host> hostList) {
        this.hostList = hostList;
    }

    public String getHeader() {
        // An empty chain gives an empty header. Each host contributes its alias, or its address
        // when the alias is empty.
        List<String> names = new ArrayList<>(hostList.size());
        for (Host host : hostList) {
            names.add(host.getHeaderText());
        }
        return TextUtils.join(", ", names);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue keeps a null id through the round trip; the matching readValue gives back
        // either null or a Long.
        dest.writeValue(id);
        dest.writeTypedList(hostList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ChainingHost> CREATOR = new Creator<ChainingHost>() {
        @Override
        public ChainingHost createFromParcel(Parcel in) {
            Long id = (Long) in.readValue(Long.class.getClassLoader());
            // Each host is rebuilt through Host.CREATOR, which restores its concrete class from
            // the class name stored before its JSON.
            return new ChainingHost(id, in.createTypedArrayList(Host.CREATOR));
        }

        @Override
        public ChainingHost[] newArray(int size) {
            return new ChainingHost[size];
        }
    };
}
