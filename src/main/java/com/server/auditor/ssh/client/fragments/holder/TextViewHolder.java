/*
 * getTextView casts the row's root view, so holders of this kind must be built on a TextView
 * itself.
 */
package com.server.auditor.ssh.client.fragments.holder;

import android.view.View;
import android.widget.TextView;

/**
 * A row that is one text view, such as a section header.
 */
public abstract class TextViewHolder<T> extends BaseViewHolder<T> {

    public TextViewHolder(View itemView) {
        super(itemView);
    }

    public TextView getTextView() {
        return (TextView) itemView;
    }
}
