/*
 * A plain holder: the id and the sort order are fixed at construction, while the key array can be
 * replaced through setKeys.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

/**
 * A stored row of four extra keys: its local id, its keys (KeyShortcut labels) and its sort order.
 */
public class ShortcutGroup {

    private final long localId;
    private final double order;
    private String[] keys;

    public ShortcutGroup(long localId, String[] keys, double order) {
        this.localId = localId;
        this.keys = keys;
        this.order = order;
    }

    public long getLocalId() {
        return localId;
    }

    /**
     * Returns the held array itself, so writes to it change the group.
     */
    public String[] getKeys() {
        return keys;
    }

    public void setKeys(String[] keys) {
        this.keys = keys;
    }

    public double getOrder() {
        return order;
    }
}
