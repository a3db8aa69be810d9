package com.server.auditor.ssh.client.fragments.history;

/**
 * Posted when a host's use counter and connection dates change, so history lists reload.
 */
public class HistorySyncEvent {
}
