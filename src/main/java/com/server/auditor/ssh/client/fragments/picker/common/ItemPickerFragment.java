/*
 * Only a holder for the nested listener interface; the private constructor keeps it from being
 * instantiated.
 */
package com.server.auditor.ssh.client.fragments.picker.common;

/**
 * Lists that pick an item hand the chosen one to an OnItemClickListener.
 */
public final class ItemPickerFragment {

    private ItemPickerFragment() {
    }

    public interface OnItemClickListener<T> {
        void onItemClick(T item);
    }
}
