/*
 * Reads every snippet from the snippet database adapter each time the view is created and keeps
 * them in the same order as the title list. A tap's position indexes straight into that list, so
 * titles and snippets must stay aligned. The selection listener must be set before the first tap.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.fragments.hostedit.chooser.CharsetPicker;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored snippets by title; a tap hands the snippet to the listener.
 */
public class SnippetChooserFragment extends ListFragment {

    private final List<SnippetItem> snippets = new ArrayList<>();
    private CharsetPicker.CharsetSelectionListener<SnippetItem> listener;

    public void setSelectionListener(CharsetPicker.CharsetSelectionListener<SnippetItem> listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cleared first, so a recreated view does not append a second copy of every snippet.
        snippets.clear();
        snippets.addAll(AppComponent.getInstance().getSnippetDBAdapter().getAllSnippetItems());
        List<String> titles = new ArrayList<>();
        for (SnippetItem snippet : snippets) {
            titles.add(snippet.getTitle());
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        listener.onSelected(snippets.get(position));
    }
}
