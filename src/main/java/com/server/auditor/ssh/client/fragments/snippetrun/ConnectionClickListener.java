/*
 * Close-button click handler for one ConnectionViewHolder, passing the click and the adapter's
 * ConnectionCallbacks to the holder's onCloseClick, which resolves the row position.
 */
package com.server.auditor.ssh.client.fragments.snippetrun;

import android.view.View;

final class ConnectionClickListener implements View.OnClickListener {
    private final ConnectionViewHolder holder;
    private final TerminalsAdapter.ConnectionCallbacks listener;

    ConnectionClickListener(ConnectionViewHolder holder, TerminalsAdapter.ConnectionCallbacks listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        holder.onCloseClick(listener, view);
    }
}
