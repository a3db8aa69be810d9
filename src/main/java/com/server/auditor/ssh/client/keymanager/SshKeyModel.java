package com.server.auditor.ssh.client.keymanager;

/** A stored SSH key in the keychain list: its local id and label. */
public class SshKeyModel {

    private final int id;
    private final String label;

    public SshKeyModel(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
