/*
 * A single accessor through which each completion source hands over its current items.
 */
package com.valmenex.terminal.completion;

import java.util.List;

/**
 * A list of completion items, such as the shell history or the snippets.
 */
public interface CompletionSource {

    List<CompletionItem> getItems();
}
