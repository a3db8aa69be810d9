/*
 * Finding the views once and caching them on the row spares a lookup each time the row is reused.
 */
package com.server.auditor.ssh.client.models.holders;

import android.widget.ImageView;
import android.widget.TextView;

/** The views of a list row with a title, a subtitle and an icon, kept in the row's tag. */
public class ItemViewHolder {
    public TextView title;
    public TextView subtitle;
    public ImageView icon;
}
