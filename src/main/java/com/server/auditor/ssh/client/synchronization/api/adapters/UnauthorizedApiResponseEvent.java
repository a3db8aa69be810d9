package com.server.auditor.ssh.client.synchronization.api.adapters;

/**
 * Posted on the app event bus when the server answers 401: the stored key is no longer accepted
 * and the user must enter the password again.
 */
public class UnauthorizedApiResponseEvent {
}
