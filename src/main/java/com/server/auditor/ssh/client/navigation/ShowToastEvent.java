package com.server.auditor.ssh.client.navigation;

/**
 * A short message for the main screen to show as a toast (the keyboard shortcuts' hints).
 */
public class ShowToastEvent {
    /**
     * The default is always replaced by the constructor's argument, which may be null.
     */
    private String message = "";

    public ShowToastEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
