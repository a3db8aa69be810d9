/*
 * Orders completion items by their text in String's natural order by delegating to
 * SnippetCompletionSource.compareByText; one shared instance serves every sort.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import com.valmenex.terminal.completion.CompletionItem;

import java.util.Comparator;

final class SnippetComparator implements Comparator {
    static final Comparator instance = new SnippetComparator();
    private SnippetComparator(){}
    @Override
    public int compare(Object lhs, Object rhs) {
        return SnippetCompletionSource.compareByText((CompletionItem) lhs,(CompletionItem) rhs);
    }
}
