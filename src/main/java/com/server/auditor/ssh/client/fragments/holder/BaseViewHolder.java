/*
 * Subclasses fill the row in bind, which receives the item and whether it is selected, so each
 * holder draws its own selection.
 */
package com.server.auditor.ssh.client.fragments.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A list row that shows one item, marked when the item is selected.
 */
public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(T item, boolean isSelected);
}
