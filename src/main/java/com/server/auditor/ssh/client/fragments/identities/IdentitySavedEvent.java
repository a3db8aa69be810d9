/*
 * Carries the saved identity to subscribers; the reference is set once at construction and never
 * replaced.
 */
package com.server.auditor.ssh.client.fragments.identities;

import com.server.auditor.ssh.client.models.Identity;

/**
 * Posted on the event bus when the identity editor saves.
 */
public class IdentitySavedEvent {

    public final Identity identity;

    public IdentitySavedEvent(Identity identity) {
        this.identity = identity;
    }
}
