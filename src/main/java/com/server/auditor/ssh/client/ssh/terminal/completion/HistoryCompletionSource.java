/*
 * Holds command history as completion items sorted by text, built from stored completion records.
 * The constructor loads every record from the completion database adapter, and loadItems merges
 * further records into the current list. Each non-empty command becomes an item with its id and
 * use count, followed by the sub-items CompletionItem derives from it with the word-and-whitespace
 * pattern. The merged list is sorted and copied into items, a CopyOnWriteArrayList, so an
 * iteration started through getItems keeps its snapshot during a reload.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import android.text.TextUtils;

import com.valmenex.terminal.completion.CompletionItem;
import com.valmenex.terminal.completion.CompletionSource;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.CompletionDBModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public final class HistoryCompletionSource implements CompletionSource {
    private static HistoryCompletionSource instance = null;
    private List<CompletionItem> items;
    private Pattern wordPattern = Pattern.compile("\\w+\\s+");
    private Comparator<CompletionItem> comparator = HistoryComparator.instance;

    private HistoryCompletionSource(){
        items = new CopyOnWriteArrayList<>();
        List<CompletionDBModel> list = AppComponent.getInstance().getCompletionDBAdapter().getItemList(null);
        loadItems(list);
        list.clear();
    }

    final static int compareByText(CompletionItem i1, CompletionItem i2){
        return i1.toString().compareTo(i2.toString());
    }

    @Override
    public List<CompletionItem> getItems() {
        return items;
    }

    public static HistoryCompletionSource getInstance(){
        if (instance == null){
            instance = new HistoryCompletionSource();
        }
        return instance;
    }

    public synchronized void loadItems(List<CompletionDBModel> list){
        List<CompletionItem> newItems = new ArrayList<CompletionItem>();
        // Existing items are copied first, so loading adds to the list; a command loaded twice
        // appears twice.
        newItems.addAll(items);
        for (CompletionDBModel item : list){
            if (!TextUtils.isEmpty(item.getCommand())) {
                CompletionItem i = new CompletionItem(item.getId(), item.getCommand(), item.getUseCounter());
                newItems.add(i);
                newItems.addAll(i.findSubItems(wordPattern));
            }
        }
        // Text order keeps entries that share a prefix together, for example "cd" before "cd .."
        // before "ls".
        Collections.sort(newItems, comparator);
        items.clear();
        items.addAll(newItems);
    }

}
