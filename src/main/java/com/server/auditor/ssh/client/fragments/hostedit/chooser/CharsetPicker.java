/*
 * The private constructor keeps the class from being instantiated; it only holds the listener
 * interface.
 */
package com.server.auditor.ssh.client.fragments.hostedit.chooser;

/**
 * The pickers of the editors (charset, snippet, proxy, local host) report the item chosen through
 * this.
 */
public final class CharsetPicker {

    private CharsetPicker() {
    }

    public interface CharsetSelectionListener<T> {
        void onSelected(T item);
    }
}
