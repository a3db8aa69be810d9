/*
 * Forwards a long press on a grid key to the adapter's showKeyHint, which shows the key name and
 * consumes the event.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.view.View;

final class ShortcutLongClickListener implements View.OnLongClickListener {

    private final ShortcutsAdapter adapter;
    private final String key;

    ShortcutLongClickListener(ShortcutsAdapter adapter, String key) {
        this.adapter = adapter;
        this.key = key;
    }

    @Override
    public boolean onLongClick(View v) {
        return adapter.showKeyHint(key, v);
    }

}
