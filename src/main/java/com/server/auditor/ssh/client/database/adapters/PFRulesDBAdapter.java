/*
 * Reads port forwarding rules and joins each one to its host through the hosts adapter, building
 * the items for the rules list. A rule is dropped when its host lookup returns null. The list is
 * split into active and inactive rules by where each item is inserted, not by sorting.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PFRulesDBAdapter extends SyncableDbAdapter<RuleDBModel> {

    /**
     * This is used only to look up each rule's host. It is set at construction and never replaced.
     */
    private final HostsDBAdapter hostsDBAdapter;

    public PFRulesDBAdapter(SQLiteOpenHelper helper, HostsDBAdapter hostsDBAdapter) {
        super(helper, "pf_rules");
        this.hostsDBAdapter = hostsDBAdapter;
    }

    @Override
    protected RuleDBModel createItem(ContentValues values) {
        return new RuleDBModel(values);
    }

    /**
     * The rules not deleted whose host still exists; a rule is active when its id is among the
     * given running session ids. The active rules come first, then the inactive, each in database
     * order, as the list's headers expect.
     */
    public List<PFRuleViewItem> getItemsForBaseAdapter(Collection<Integer> activeSessionIds) {
        List<PFRuleViewItem> items = new ArrayList<>();
        int activeCount = 0;
        for (RuleDBModel rule : getItemListWhichNotDeleted()) {
            Host host = hostsDBAdapter.getApplicationModel(rule.getHostId());
            if (host != null) {
                // The id is narrowed to int so that it boxes to an Integer like the session ids. A
                // Long never equals an Integer in contains.
                boolean active = activeSessionIds.contains((int) rule.getIdInDatabase());
                // An active item goes in at activeCount, which then grows, so active items stay in
                // order at the front while inactive ones are appended. For example, inactive A,
                // active B, active C gives B, C, A.
                items.add(active ? activeCount++ : items.size(), new PFRuleViewItem(rule, host, active));
            }
        }
        return items;
    }
}
