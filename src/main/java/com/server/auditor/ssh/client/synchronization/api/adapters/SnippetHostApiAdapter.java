/*
 * Binds ApiAdapter to the snippet host table's adapter, so its changes get the sync status marks.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.SnippetHostDBAdapter;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;

public class SnippetHostApiAdapter extends ApiAdapter<SnippetHostDBModel> {

    public SnippetHostApiAdapter(SnippetHostDBAdapter dbAdapter) {
        super(dbAdapter);
    }
}
