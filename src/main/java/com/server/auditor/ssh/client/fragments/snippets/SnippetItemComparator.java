/*
 * Sorts snippet items so that plain snippets come before port-knocking items.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.Comparator;

public class SnippetItemComparator implements Comparator<SnippetItem> {

    // Port knocking items go after plain snippets; otherwise newer ids come first.
    public int compareItems(SnippetItem lhs, SnippetItem rhs) {
        // Example: a knocking lhs against a plain rhs gives +1, so lhs goes later; two knocking
        // items give -1 + 1 = 0 and fall back to descending id order.
        int priority = 0;
        if (rhs instanceof PortKnockingItem)
            priority--;
        if (lhs instanceof PortKnockingItem)
            priority++;

        if (priority == 0)
            return Long.valueOf(rhs.getId()).compareTo(lhs.getId());

        return priority;
    }

    @Override
    public int compare(SnippetItem lhs, SnippetItem rhs) {
        return compareItems(lhs, rhs);
    }
}
