/*
 * An immutable event with one flag. It is true when the search action view has just opened and
 * false when it closed.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

/**
 * Posted on the event bus when a search view opens or closes over the side panel lists.
 */
public class ToggleTerminalSearchEvent {
    private final boolean actionViewVisible;

    public ToggleTerminalSearchEvent(boolean actionViewVisible) {
        this.actionViewVisible = actionViewVisible;
    }

    public boolean isActionViewVisible() {
        return actionViewVisible;
    }
}
