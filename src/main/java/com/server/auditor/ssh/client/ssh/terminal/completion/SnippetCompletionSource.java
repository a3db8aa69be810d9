/*
 * Turns saved snippets into completion items and rebuilds the whole list from the snippet database
 * on every getItems call. Each snippet yields its script as an item built with the value 100 and
 * its title as an item built with 200 and the snippet id. Each of those is followed by its
 * sub-items from the word-and-whitespace pattern. The result is sorted by text and replaces the
 * contents of the CopyOnWriteArrayList.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import com.valmenex.terminal.completion.CompletionItem;
import com.valmenex.terminal.completion.CompletionSource;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public final class SnippetCompletionSource implements CompletionSource {
    private static SnippetCompletionSource instance = null;
    private List<CompletionItem> items;
    private Pattern wordPattern = Pattern.compile("\\w+\\s+");
    private Comparator<CompletionItem> comparator = SnippetComparator.instance;

    private SnippetCompletionSource(){
        items = new CopyOnWriteArrayList<>();
        loadSnippets();
    }

    final static int compareByText(CompletionItem i1, CompletionItem i2){
        return i1.toString().compareTo(i2.toString());
    }

    @Override
    public List<CompletionItem> getItems() {
        // Reloading on each call makes snippet edits appear without an explicit refresh, at the
        // cost of one database read per call.
        loadSnippets();
        return items;
    }

    public static SnippetCompletionSource getInstance(){
        if (instance == null){
            instance = new SnippetCompletionSource();
        }
        return instance;
    }


    public void loadSnippets(){
        // Unlike the history source, the list starts fresh here, so deleted snippets drop out on
        // the next load.
        List<CompletionItem> newItems = new ArrayList<>();
        List<SnippetItem> list = AppComponent.getInstance().getSnippetDBAdapter().getAllSnippetItems();
        for (SnippetItem item : list) {
            CompletionItem s = new CompletionItem(item.getScript(), 100);
            newItems.add(s);
            newItems.addAll(s.findSubItems(wordPattern));
            CompletionItem t = new CompletionItem(item.getTitle(), 200, item.getId());
            newItems.add(t);
            newItems.addAll(t.findSubItems(wordPattern));
        }
        Collections.sort(newItems, comparator);
        items.clear();
        items.addAll(newItems);
    }

}
