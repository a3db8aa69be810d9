/*
 * Binds ApiAdapter to the port knocking table's adapter, so its changes get the sync status marks.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.PortKnockingDBAdapter;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;

public class PortKnockingApiAdapter extends ApiAdapter<PortKnockingDBModel> {

    public PortKnockingApiAdapter(PortKnockingDBAdapter dbAdapter) {
        super(dbAdapter);
    }
}
