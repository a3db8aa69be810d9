/*
 * Lets a list screen ask a tapped row to animate to its checked or unchecked side.
 */
package com.server.auditor.ssh.client.fragments.hostlist;

/**
 * Plays a list row's selection flip: to the checked side when selected, back otherwise.
 */
public interface AnimationCallback {
    void animate(boolean isFlipped, long speedAnimation);
}
