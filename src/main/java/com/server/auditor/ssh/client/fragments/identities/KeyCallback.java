/*
 * Implemented by whoever owns the keychain list; both methods take ids the list collected from its
 * rows.
 */
package com.server.auditor.ssh.client.fragments.identities;

/**
 * What the keychain list asks of its owner for identities: edit one, delete several.
 */
public interface KeyCallback {

    void editIdentity(long id);

    /** Ids of -1 stand for selected rows that are not identities and are skipped. */
    void deleteIdentities(long[] ids);
}
