/*
 * Keeps every row in one list and the visible rows in a second list, which show() rebuilds from
 * scratch after each change: new data, a new query or the local-only switch. Adapters read the
 * visible list through getItems, get and size, so they must read it again after any change.
 * getItems hands out the live list, which the next change clears and refills.
 */
package com.server.auditor.ssh.client.fragments.suggestions;

import com.server.auditor.ssh.client.fragments.hostlist2.ListItem;
import com.server.auditor.ssh.client.fragments.hostlist2.SuggestionItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The rows of a suggestion list: every row in the order given, and those shown, the rows that hold
 * every word searched for, each section under its header (rows of section 0 have none). In local-only mode the rows without a
 * connection (the actions) are left out.
 */
public class SuggestionList {

    /**
     * Holds rows in insertion order: suggestions, then hosts, then rows added later.
     */
    private final List<ListItem> all = new ArrayList<>();
    /**
     * This list is derived and only show() writes it.
     */
    private final List<ListItem> items = new ArrayList<>();
    private String[] searchWords = new String[0];
    private boolean showOnlyLocal;

    /** Lists the suggestions, then the hosts. */
    public void update(List<ListItem> suggestions, List<ListItem> hosts) {
        all.clear();
        all.addAll(suggestions);
        all.addAll(hosts);
        show();
    }

    public void add(ListItem item) {
        all.add(item);
        show();
    }

    public void filter(String query) {
        String words = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // A null or blank query yields no words, which every row matches. For example, "  Web  DB
        // " becomes ["web", "db"].
        searchWords = words.isEmpty() ? new String[0] : words.split("\\s+");
        show();
    }

    private void show() {
        items.clear();
        // Starting at 0 means shown rows of section 0 that come before any other section get no
        // header.
        int section = 0;
        for (ListItem item : all) {
            if (matches(item)) {
                // A header is added only when the section id changes between consecutive shown
                // rows, so each section's rows must lie together in all. For example, shown ids
                // 0,H,H,S give row, header H, row, row, header S, row. An id that recurs later
                // gets a second header.
                if (item.getTitleResId() != section) {
                    section = item.getTitleResId();
                    if (section != 0) {
                        items.add(SuggestionItems.createHeader(section));
                    }
                }
                items.add(item);
            }
        }
    }

    private boolean matches(ListItem item) {
        if (showOnlyLocal && item.getConnection() == null) {
            return false;
        }
        // Every word must match on its own, so word order in the query does not matter.
        for (String word : searchWords) {
            if (!item.matchesFilter(word)) {
                return false;
            }
        }
        return true;
    }

    public List<ListItem> getItems() {
        return items;
    }

    public ListItem get(int position) {
        return items.get(position);
    }

    public int size() {
        return items.size();
    }

    public String[] getSearchWords() {
        return searchWords;
    }

    public boolean isShowOnlyLocal() {
        return showOnlyLocal;
    }

    public void setShowOnlyLocal(boolean showOnlyLocal) {
        this.showOnlyLocal = showOnlyLocal;
        show();
    }
}
