/*
 * RecyclerView adapter for snippet and history rows. It keeps its own copy of the items, sorted by
 * the "history_sort_type" preference, and draws each row with the first part of the script in
 * bold. Each row's click and long-click go through small listener objects back to this adapter.
 * The adapter turns them into adapter positions for the callbacks, and it shows selection
 * checkboxes only in selection mode.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.fragments.snippets.SnippetItemComparator;
import com.server.auditor.ssh.client.fragments.snippets.SnippetItemComparator2;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.ItemClickCallback;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.ItemLongClickCallback;
import com.server.auditor.ssh.client.utils.sort.SnippetSortType;
import com.server.auditor.ssh.client.utils.sort.SortMenuController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SnippetsAdapter extends BaseRecyclerAdapter {
    /**
     * Owned by the adapter: setItems copies the caller's items into this list and does not keep
     * the caller's list.
     */
    private List<SnippetItem> items = new ArrayList<>();
    private SnippetItemComparator dateComparator = new SnippetItemComparator();
    private SnippetItemComparator2 nameComparator = new SnippetItemComparator2();

    private ItemClickCallback clickListener;
    private ItemLongClickCallback longClickListener;
    private LayoutInflater inflater;

    SnippetsAdapter(final ItemClickCallback clickListener,
                    final ItemLongClickCallback longClickListener) {
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;

        // Row ids come from SnippetItem.getId, so each item in the list needs a distinct id.
        setHasStableIds(true);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a SnippetSortType
     * constant.
     */
    private SnippetSortType getSortType() {
        return SnippetSortType.valueOf(AppComponent.getInstance().getSharedPreferences().getString(
                "history_sort_type",
                SortMenuController.DEFAULT_SORT_TYPE.name()));
    }

    public SnippetItem getItem(final int position) {
        return items.get(position);
    }

    public SnippetViewHolder inflateHolder(final ViewGroup parent, final int viewType) {
        // The inflater comes from the first parent's context and is reused for later rows.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        final View layout = inflater.inflate(R.layout.command_history_item, parent, false);
        final SnippetViewHolder holder = new SnippetViewHolder(layout);
        holder.title = (TextView) layout.findViewById(R.id.command_title);
        holder.checkBox = (CheckBox) layout.findViewById(R.id.command_checkbox);

        layout.setOnClickListener(new ItemClickListener(this, holder));

        layout.setOnLongClickListener(new ItemLongClickListener(this, holder));

        return holder;
    }

    public void bindHolder(final SnippetViewHolder holder, final int position) {
        final SnippetItem snippet = items.get(position);

        final SpannableString boldTitle = new SpannableString(snippet.getScript());
        // Bolds as many leading characters of the script as the title has, which marks the first
        // word when the title came from splitting the script. A saved snippet's title may be longer
        // than its script, so the span stops at the script's end.
        boldTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, Math.min(snippet.getTitle()
                .length(), boldTitle.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        holder.title.setText(boldTitle);

        // The checkbox state is set on every bind, because recycled holders keep the state of
        // their previous row.
        holder.checkBox.setChecked(isSelected(position));

        if (isSelectionMode()) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(final int position) {
        return items.get(position).getId();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindHolder((SnippetViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
                                                      final int viewType) {
        return inflateHolder(parent, viewType);
    }

    /**
     * Collections.sort reorders the list passed in, so the caller sees the new order too. Sort
     * types other than ByName and ByDate keep the order given.
     */
    public void setItems(final List<SnippetItem> items) {
        final SnippetSortType sortType = getSortType();

        switch (sortType) {
            case ByName:
                Collections.sort(items, nameComparator);
                break;
            case ByDate:
                Collections.sort(items, dateComparator);
                break;
            default:
                break;
        }

        this.items.clear();
        this.items.addAll(items);
    }

    /* package */ final boolean onItemLongClick(final SnippetViewHolder holder, final View view) {
        final int adapterPos = holder.getAdapterPosition();
        // Returns false when there is no listener or no position, so the long click is not
        // consumed. NO_POSITION covers holders whose row was removed or is not yet laid out.
        return longClickListener != null && adapterPos != RecyclerView.NO_POSITION &&
                longClickListener.onItemLongClick(adapterPos);
    }

    /* package */ final void onItemClick(final SnippetViewHolder holder, final View view) {
        final int adapterPos = holder.getAdapterPosition();
        if (clickListener != null && adapterPos != RecyclerView.NO_POSITION) {
            clickListener.onClick(adapterPos);
        }
    }
}
