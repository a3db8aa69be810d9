/*
 * Immutable record of an accepted host key that can be written to and read from a Parcel.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A host key the user has accepted, as the known hosts file holds it: the host, the key type (for
 * example ssh-rsa) and the key in Base64.
 */
public class KnownHost implements Parcelable {

    private final String host;
    private final String keyType;
    private final String key;

    public KnownHost(String host, String keyType, String key) {
        this.host = host;
        this.keyType = keyType;
        this.key = key;
    }

    public String getHost() {
        return host;
    }

    public String getKeyType() {
        return keyType;
    }

    public String getKey() {
        return key;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in constructor argument order (host, type, key), which createFromParcel relies
        // on.
        dest.writeString(host);
        dest.writeString(keyType);
        dest.writeString(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<KnownHost> CREATOR = new Creator<KnownHost>() {
        @Override
        public KnownHost createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill host, key type and
            // key in the order they were written.
            return new KnownHost(in.readString(), in.readString(), in.readString());
        }

        @Override
        public KnownHost[] newArray(int size) {
            return new KnownHost[size];
        }
    };
}
