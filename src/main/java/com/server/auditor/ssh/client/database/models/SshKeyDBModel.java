/*
 * Holds one SSH key row. The ContentValues constructor lets the base class read the shared sync
 * columns, then reads label, passphrase, private_key, public_key and created_at. putFields writes
 * the same five columns back whenever the base class builds values for an insert or an update.
 * Parcelling goes through the base class, which writes every column as one ContentValues; CREATOR
 * rebuilds the key from that through the same constructor.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

/** A stored SSH key pair with its label and passphrase; created_at is the time it was added. */
public class SshKeyDBModel extends SyncableDBModel implements Parcelable {

    private String label;
    private String passphrase;
    private String privateKey;
    private String publicKey;
    private String dateTime;

    /**
     * For a key not stored yet. The base defaults leave local id 0, no server id and the changed
     * status, and created_at stays null until setDateTime is called.
     */
    public SshKeyDBModel(String label, String passphrase, String privateKey, String publicKey) {
        this.label = label;
        this.passphrase = passphrase;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public SshKeyDBModel(ContentValues values) {
        super(values);
        label = values.getAsString("label");
        passphrase = values.getAsString("passphrase");
        privateKey = values.getAsString("private_key");
        publicKey = values.getAsString("public_key");
        dateTime = values.getAsString("created_at");
    }

    public String getLabel() {
        return label;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    @Override
    protected void putFields(ContentValues values) {
        values.put("label", label);
        values.put("passphrase", passphrase);
        values.put("private_key", privateKey);
        values.put("public_key", publicKey);
        values.put("created_at", dateTime);
    }

    /**
     * Reads back the single ContentValues that writeToParcel wrote, so the local id, the server
     * fields and the status survive the trip along with the key's own columns.
     */
    public static final Creator<SshKeyDBModel> CREATOR = new Creator<SshKeyDBModel>() {
        @Override
        public SshKeyDBModel createFromParcel(Parcel in) {
            return new SshKeyDBModel(readValues(in));
        }

        @Override
        public SshKeyDBModel[] newArray(int size) {
            return new SshKeyDBModel[size];
        }
    };
}
