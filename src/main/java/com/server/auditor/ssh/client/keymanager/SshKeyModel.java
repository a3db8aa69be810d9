package com.server.auditor.ssh.client.keymanager;

/** A stored SSH key in the keychain list: its local id and label. */
public class SshKeyModel {

    private final long id;
    private final String label;

    public SshKeyModel(long id, String label) {
        this.id = id;
        this.label = label;
    }

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
