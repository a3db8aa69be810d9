/*
 * Builds a new PopupMenu on every show, so the menu is inflated afresh and the listener applies
 * only to that popup. The context is kept for the helper's lifetime.
 */
package com.server.auditor.ssh.client.utils;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.View;

/**
 * Shows a menu resource as a popup under a view.
 */
public class PopupHelper {

    private final Context context;

    public PopupHelper(Context context) {
        this.context = context;
    }

    public void show(int menuRes, View anchor, PopupMenu.OnMenuItemClickListener listener) {
        PopupMenu popup = new PopupMenu(context, anchor);
        popup.inflate(menuRes);
        popup.setOnMenuItemClickListener(listener);
        popup.show();
    }
}
