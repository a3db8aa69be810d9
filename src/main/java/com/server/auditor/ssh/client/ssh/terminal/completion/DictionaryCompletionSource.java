/*
 * Provides a fixed list of completion commands, parsed once from a bundled JSON raw resource.
 * getInstance creates the single instance lazily, and the constructor parses the resource with
 * Gson into DictionaryItem objects. Each of them becomes a CompletionItem carrying its command and
 * rating. getItems returns that same list on every call, with no reload.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import com.valmenex.terminal.completion.CompletionItem;
import com.valmenex.terminal.completion.CompletionSource;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.synchronization.api.models.autocomplete.DictionaryItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class DictionaryCompletionSource implements CompletionSource {
    private static DictionaryCompletionSource instance = null;
    private List<CompletionItem> items;

    private DictionaryCompletionSource() {
        load();
    }

    public static DictionaryCompletionSource getInstance(){
        if (instance == null){
            instance = new DictionaryCompletionSource();
        }
        return instance;
    }

    private void load(){
        // items starts empty, so an empty resource or an IOException leaves an empty list rather
        // than null.
        items = new ArrayList<>();
        Gson gson = new Gson();
        InputStream raw = TermiusApplication.getAppContext().getResources().openRawResource(R.raw.default_dictionary);
        if (raw != null) {
            try {
                if (raw.available() > 0) {
                    // The TypeToken keeps the element type ArrayList<DictionaryItem>, which a
                    // plain class literal can't carry at runtime.
                    List<DictionaryItem> loadedItems = gson.fromJson(
                            new InputStreamReader(raw),
                            new TypeToken<ArrayList<DictionaryItem>>(){}.getType()
                    );

                    // The null check covers Gson returning null when the content holds no JSON
                    // value.
                    if (loadedItems != null && loadedItems.size() > 0) {
                        for (DictionaryItem item : loadedItems) {
                            items.add(new CompletionItem(item.getCommand(), item.getRating()));
                        }
                    }
                }
            } catch (IOException e) {
                // The error is only printed; load returns with whatever items were added so far.
                e.printStackTrace();
            }
        }
    }

    @Override
    public List<CompletionItem> getItems() {
        return items;
    }
}
