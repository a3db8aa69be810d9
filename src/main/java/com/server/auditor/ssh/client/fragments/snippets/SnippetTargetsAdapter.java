/*
 * RecyclerView adapter for a mixed list of snippets, port knocking items and text headers, each
 * wrapped in a ListItem whose non-null field decides its view type. Snippet and port knocking rows
 * share the host row layout and differ in icon and footer, while headers use the header layout.
 * Stable ids are on, so getItemId gives each row an id that keeps header, snippet and port
 * knocking ids apart. A selected id is kept only for callers; nothing here reads it.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.holder.BaseItemHolder;
import com.server.auditor.ssh.client.fragments.holder.BaseViewHolder;
import com.server.auditor.ssh.client.fragments.holder.TextViewHolder;
import com.server.auditor.ssh.client.fragments.hostlist.ItemActionListener;
import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SnippetTargetsAdapter extends BaseRecyclerAdapter {
    private List<SnippetTargetsAdapter.ListItem> items = new ArrayList<>();
    private ItemActionListener listener;
    private long selectedId;

    SnippetTargetsAdapter(List<SnippetTargetsAdapter.ListItem> listItems, ItemActionListener listener) {
        super();
        // Holds the caller's list itself, not a copy, so the caller's later changes show once the
        // adapter is notified.
        this.items = listItems;
        this.listener = listener;
        // With stable ids, RecyclerView relies on getItemId staying the same for a row across
        // updates.
        setHasStableIds(true);
    }

    public long getSelectedId() {
        return selectedId;
    }

    // view type 0 is a snippet, 1 a port knocking item, -1 a header
    public BaseViewHolder<SnippetTargetsAdapter.ListItem> createItemHolder(ViewGroup parent, int viewType) {
        // Both layouts are inflated on every call though only one is used; a view type other than
        // 0, 1 or -1 leaves the holder null.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.hosts_recycler_item, parent, false);
        View emptyView = inflater.inflate(R.layout.header, parent, false);
        BaseViewHolder viewHolder = null;
        switch (viewType) {
            case 0:
                viewHolder = new SnippetTargetsAdapter.SnippetViewHolder(layout, listener);
                break;
            case 1:
                viewHolder = new SnippetTargetsAdapter.PortKnockingViewHolder(layout, listener);
                break;
            case -1:
                viewHolder = new SnippetTargetsAdapter.HeaderViewHolder(emptyView);
                break;
        }
        return viewHolder;
    }

    public void setSelectedId(long selectedId) {
        this.selectedId = selectedId;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindItem((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public void bindItem(BaseViewHolder<SnippetTargetsAdapter.ListItem> holder, int position) {
        // Selection state comes from the base adapter by position.
        holder.bind(items.get(position), isSelected(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // E.g. snippet id 7 gives 21, port knocking id 7 gives 22, and a header gives its string's
        // hash times 3 plus 2.
        int viewType = getItemViewType(position);
        // Ids are spread by view type so a header, snippet and port knocking item never share one.
        return viewType == -1
                ? items.get(position).header.hashCode() * 3L + 2
                : viewType == 0
                ? items.get(position).snippetItem.getId() * 3L
                : items.get(position).portKnockingItem.getId() * 3L + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the ListItem's own type, so createItemHolder and getItemId see the same
        // value.
        return items.get(position).getType();
    }

    private static class SnippetViewHolder extends BaseItemHolder<SnippetTargetsAdapter.ListItem> {
        protected SnippetViewHolder(View itemView, ItemActionListener actionListener) {
            super(itemView, actionListener);
        }


        protected void bindSnippet(SnippetTargetsAdapter.ListItem item, boolean isSelected) {
            SnippetItem snippetItem = item.snippetItem;
            getHeaderText().setText(snippetItem.getTitle());
            getFooterText().setText(snippetItem.getScript());
            // The footer is hidden when the script equals the title, so a snippet titled by its
            // own command shows a single line.
            if (snippetItem.getScript().equals(snippetItem.getTitle()))
                getFooterText().setVisibility(View.GONE);
            else
                getFooterText().setVisibility(View.VISIBLE);
            getIconImage().setImageResource(R.drawable.ic_snippet_circle);
        }

        @Override
        protected void bindContent(SnippetTargetsAdapter.ListItem item, boolean isSelected) {
            bindSnippet(item, isSelected);
        }
    }

    /**
     * Wraps the field its constructor sets; getType checks snippetItem, then portKnockingItem, and
     * treats anything else as a header, so a null snippet makes a header row with a null header.
     */
    public static class ListItem {
        SnippetItem snippetItem;
        PortKnockingItem portKnockingItem;
        String header;
        public ListItem(SnippetItem snippetItem) {
            this.snippetItem = snippetItem;
        }

        public ListItem(PortKnockingItem portKnockingItem) {
            this.portKnockingItem = portKnockingItem;
        }

        public ListItem(String header) {
            this.header = header;
        }

        public int getType() {
            return snippetItem != null ? 0 :
                    portKnockingItem != null ? 1 : -1;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof SnippetTargetsAdapter.ListItem) {
                SnippetTargetsAdapter.ListItem that = (SnippetTargetsAdapter.ListItem) o;
                // super is Object, so super.equals holds only when o is this same instance; the
                // remaining checks also need a non-null snippet or port knocking item of the same
                // type.
                result = super.equals(o)
                        && getType() == that.getType()
                        && ((snippetItem != null && snippetItem.equals(that.snippetItem))
                        || (portKnockingItem != null && portKnockingItem.equals(that.portKnockingItem)));
            }
            return result;
        }
    }

    private static class HeaderViewHolder extends TextViewHolder<SnippetTargetsAdapter.ListItem> {

        HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(SnippetTargetsAdapter.ListItem item, boolean isSelected) {
            // Shows the header text only; the selection flag is ignored.
            getTextView().setText(item.header);
        }
    }

    private static class PortKnockingViewHolder extends BaseItemHolder<SnippetTargetsAdapter.ListItem> {

        protected PortKnockingViewHolder(View itemView, ItemActionListener actionListener) {
            super(itemView, actionListener);
        }

        /**
         * Turns a comma-separated list of port:type entries into readable text, e.g.
         * "7000:TCP,100:P,8000:udp" gives "tcp: 7000, pause: 100ms, udp: 8000"; empty entries are
         * skipped and a non-numeric port throws NumberFormatException.
         */
        private CharSequence formatPortSequence(String script){
            StringBuilder builder = new StringBuilder();
            // result aliases the builder so appends show through it, until an unknown type
            // replaces it with an empty string.
            CharSequence result = builder;
            for (String part: script.split(",")){
                if (part.isEmpty())
                    continue;
                String[] subParts = part.split(":");
                // An entry such as ":" splits to an empty array, because split drops trailing
                // empty strings, and is skipped here.
                if (subParts.length>0){
                    if (builder.length()>0)
                        builder.append(", ");
                    int port = Integer.parseInt(subParts[0].trim());
                    if (subParts.length == 2){
                        String type = subParts[1].trim();
                        if (type.equalsIgnoreCase("TCP")){
                            builder.append("tcp: ").append(port);
                        } else if (type.equalsIgnoreCase("UDP")){
                            builder.append("udp: ").append(port);
                        } else if (type.equalsIgnoreCase("P")){
                            builder.append("pause: ").append(port).append("ms");
                        } else {
                            // An unknown type blanks the whole text, and break stops reading later
                            // entries.
                            result = "";
                            break;
                        }
                    }
                }
            }
            return result;
        }

        protected void bindPortKnocking(SnippetTargetsAdapter.ListItem item, boolean isSelected){
            PortKnockingItem knockingItem = item.portKnockingItem;
            getHeaderText().setText(knockingItem.getTitle());
            // An invalid sequence leaves the footer blank rather than showing part of it.
            getFooterText().setText(formatPortSequence(knockingItem.getScript()));
            getIconImage().setImageResource(R.drawable.ic_port_knocking_circle);
        }

        @Override
        protected void bindContent(SnippetTargetsAdapter.ListItem item, boolean isSelected) {
            bindPortKnocking(item,isSelected);
        }
    }
}
