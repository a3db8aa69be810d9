/*
 * Forwards a tap on a grid key to the adapter's dispatchKeyClick, with the key string fixed at
 * construction.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.view.View;

final class ShortcutClickListener implements View.OnClickListener {

    private final ShortcutsAdapter adapter;
    private final String key;

    ShortcutClickListener(ShortcutsAdapter adapter, String key) {
        this.adapter = adapter;
        this.key = key;
    }

    @Override
    public void onClick(View v) {
        adapter.dispatchKeyClick(key, v);
    }

}
