/*
 * Binds ApiAdapter to the PF rules table's adapter, so rule changes get the sync status marks.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.models.RuleDBModel;

public class PFApiAdapter extends ApiAdapter<RuleDBModel> {

    public PFApiAdapter(PFRulesDBAdapter dbAdapter) {
        super(dbAdapter);
    }
}
