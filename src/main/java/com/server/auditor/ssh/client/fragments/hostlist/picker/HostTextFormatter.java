/*
 * A single step that turns a picked item into the label text a picker shows.
 */
package com.server.auditor.ssh.client.fragments.hostlist.picker;

/**
 * The label a host picker shows for the item picked.
 */
public interface HostTextFormatter<T> {
    String format(T item);
}
