/*
 * Binds ApiAdapter to the tag table's adapter, so tag changes get the sync status marks.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.models.TagDBModel;

public class TagApiAdapter extends ApiAdapter<TagDBModel> {

    public TagApiAdapter(TagDBAdapter dbAdapter) {
        super(dbAdapter);
    }
}
