/*
 * Orders completion items by their text in String's natural order by delegating to
 * HistoryCompletionSource.compareByText; one shared instance serves every sort.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import com.valmenex.terminal.completion.CompletionItem;

import java.util.Comparator;

final class HistoryComparator implements Comparator {
    static final Comparator instance = new HistoryComparator();
    private HistoryComparator(){}
    @Override
    public int compare(Object lhs, Object rhs) {
        return HistoryCompletionSource.compareByText((CompletionItem) lhs, (CompletionItem) rhs);
    }
}
