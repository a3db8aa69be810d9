/*
 * Renders a SuggestionList as a RecyclerView of header, hint and regular rows, reading each row
 * straight from the list on bind, so the owner must call notifyDataSetChanged after any change.
 * Clicks and long presses on hint and regular rows pass through small listener objects back into
 * this adapter. The adapter turns the holder's current position into a ListItem and hands it to
 * OnItemActionListener. Item ids are derived from connection ids, host data, action strings or
 * titles so stable ids can hold across rebuilds. Regular rows also query SessionManager to show
 * progress for hosts with an unconnected session.
 */
package com.server.auditor.ssh.client.fragments.suggestions.adapter;

import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.suggestions.SuggestionList;
import com.server.auditor.ssh.client.fragments.hostlist2.ListItem;
import com.server.auditor.ssh.client.icons.OsIconFactory;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.SessionManager;
import com.valmenex.terminal.session.TerminalSession;

public class SuggestionsAdapter extends RecyclerView.Adapter {

    public interface OnItemActionListener {
        void onItemClicked(ListItem suggestion);
        boolean onItemLongClicked(ListItem suggestion);
    }

    /**
     * Not copied: the adapter and its owner share one list, so size and contents always reflect
     * the owner's current state.
     */
    private final SuggestionList suggestionList;
    private OnItemActionListener itemListener;

    public SuggestionsAdapter(SuggestionList suggestionList,
                              OnItemActionListener listener) {
        this.suggestionList = suggestionList;
        this.itemListener = listener;
        // With stable ids, RecyclerView matches rows across notifyDataSetChanged calls by
        // getItemId, which is why that method derives ids from row content.
        setHasStableIds(true);
    }

    // View types: 0 = regular row, 2 = hint row, anything else = header row
    public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Header rows get no listeners, so taps on section titles do nothing.
        BaseViewHolder result;
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestion_item,
                    parent, false);
            result = new ItemViewHolder(v);
            // Listeners go on the inner clickable layout of a regular row, but on the whole item
            // view of a hint row.
            result.itemView.findViewById(R.id.clickable_layout).setOnClickListener(new
                    ItemClickListener(this, result));
            result.itemView.findViewById(R.id.clickable_layout).setOnLongClickListener(new
                    ItemLongClickListener(this, result));
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestion_hint_item,
                    parent, false);
            result = new HintViewHolder(v);
            result.itemView.setOnClickListener(new HintClickListener(this, (HintViewHolder) result));
            result.itemView.setOnLongClickListener(new HintLongClickListener(this, (HintViewHolder) result));
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestion_header,
                    parent, false);
            result = new HeaderViewHolder(v);
        }

        return result;
    }

    /**
     * Each row receives the list's current search words and local-only flag, which formatTitle and
     * formatSubtitle take as input.
     */
    public void bindItem(BaseViewHolder holder, int position) {
        holder.bind(suggestionList.get(position), suggestionList.getSearchWords(),
                suggestionList.isShowOnlyLocal());
    }

    /**
     * The position is read at event time. NO_POSITION, or an index past the list end, skips the
     * callback and reports the press as unhandled.
     */
    final boolean onHintLongClick(HintViewHolder holder, View view) {
        boolean result = false;
        int position = holder.getAdapterPosition();
        if (itemListener != null && position != RecyclerView.NO_POSITION && suggestionList.size() > position) {
            result = itemListener.onItemLongClicked(suggestionList.get(position));
        }
        return result;
    }

    /**
     * Uses the same guards as onHintLongClick; the listener decides whether the press is consumed.
     */
    final boolean onItemLongClick(BaseViewHolder holder, View view) {
        boolean result = false;
        int position = holder.getAdapterPosition();
        if (itemListener != null && position != RecyclerView.NO_POSITION && suggestionList.size() > position) {
            result = itemListener.onItemLongClicked(suggestionList.get(position));
        }
        return result;
    }

    /**
     * Uses the same guards as the long-press handlers, but has no result to return.
     */
    final void onHintClick(HintViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if (itemListener != null && position != RecyclerView.NO_POSITION && suggestionList.size() > position) {
            itemListener.onItemClicked(suggestionList.get(position));
        }
    }

    final void onItemClick(BaseViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if (itemListener != null && position != RecyclerView.NO_POSITION && suggestionList.size() > position) {
            itemListener.onItemClicked(suggestionList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return suggestionList.size();
    }

    /**
     * Regular rows with a connection use its id. A connection with id 0 instead hashes host, alias
     * and a type-specific part; for example, an SSH connection on port 22 hashes host, alias,
     * "ssh" and "22" joined together. Regular rows without a connection hash their action, and
     * hint rows hash their title. Headers use Long.MAX_VALUE minus the title resource, which keeps
     * them above every int hash.
     */
    @Override
    public long getItemId(int position) {
        // This fallback applies to rows that match no branch, such as a regular row with neither a
        // connection nor an action, and it changes on every call.
        long result = System.nanoTime();
        int type = getItemViewType(position);
        ListItem suggestion = suggestionList.get(position);
        if (type == 0 && suggestion.getConnection() != null) {
            result = suggestion.getConnection().getId();
            if (result == 0) {
                Connection connection = suggestion.getConnection();
                StringBuilder builder = new StringBuilder();
                builder.append(connection.getHost()).append(connection.getAlias());
                if (connection.getType() == ConnectionType.local) {
                    builder.append(connection.getLocalProperties().getLocalPath());
                } else if (connection.getType() == ConnectionType.ssh) {
                    builder.append(ConnectionType.ssh.name()).append(connection.getSafeSshProperties().getPortOrDefaultValue());
                } else if (connection.getType() == ConnectionType.telnet) {
                    builder.append(ConnectionType.telnet.name()).append(connection.getSafeTelnetProperties().getPortOrDefaultValue());
                }

                // The int hash is widened to long, so it can be negative.
                int hashCode = builder.toString().hashCode();
                result = hashCode;
            }
        } else if (type == 0 && !TextUtils.isEmpty(suggestion.getAction())) {
            result = suggestion.getAction().hashCode();
        } else if (type == 2) {
            //noinspection ConstantConditions
            result = suggestion.getTitle().hashCode();
        } else if (type == -1) {
            result = Long.MAX_VALUE - suggestion.getTitleResId();
        }
        return result;
    }

    /**
     * Item type 2 is checked before the header flag, so a hint marked as a header still renders as
     * a hint.
     */
    @Override
    public int getItemViewType(int position) {
        return suggestionList.get(position).getItemType() == 2
                ? 2
                : suggestionList.get(position).isHeader() ? -1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * A shared base type lets bindItem bind every row kind through a single call.
     */
    abstract static class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(ListItem item, String[] tokens, boolean showOnlyLocal);
    }

    /**
     * Reuses the header's title view lookup, but shows the item's formatted title instead of a
     * title resource.
     */
    static class HintViewHolder extends HeaderViewHolder {

        HintViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(ListItem suggestion, String[] tokens, boolean showOnlyLocal) {
            titleView.setText(suggestion.formatTitle(tokens));
        }
    }

    /**
     * Header rows show the section title taken from the item's title resource.
     */
    private static class HeaderViewHolder extends BaseViewHolder {

        TextView titleView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(android.R.id.text1);
        }

        @Override
        public void bind(ListItem suggestion, String[] tokens, boolean showOnlyLocal) {
            titleView.setText(suggestion.getTitleResId());
        }
    }

    private static class ItemViewHolder extends BaseViewHolder {

        ImageView iconView;
        TextView headerView;
        TextView footerView;
        View progressView;

        ItemViewHolder(View v) {
            super(v);
            progressView = v.findViewById(R.id.progress_view);
            iconView = (ImageView) v.findViewById(R.id.icon_image);
            headerView = (TextView) v.findViewById(R.id.header_text);
            footerView = (TextView) v.findViewById(R.id.footer_text);
            footerView.setTypeface(null, Typeface.ITALIC);
        }

        @Override
        public void bind(ListItem item, String[] tokens, boolean showOnlyLocal) {
            // Colour and enabled state are reset on every bind, because a recycled holder may
            // still carry the disabled look of the discovery row.
            headerView.setTextColor(ContextCompat.getColor(headerView.getContext(),
                    R.color.primary_text));
            itemView.setEnabled(true);

            String actionName = "Start Bonjour (DNS-SD) search";
            String titleText = itemView.getContext().getString(R.string.discovering_local_hosts);
            // The discovery row is disabled while its title is the discovering text set by the
            // fragment. Once the fragment restores the title, the row is enabled again.
            if (actionName.equals(item.getAction()) && item.getTitle().equals(titleText)) {
                itemView.setEnabled(false);
                headerView.setTextColor(ContextCompat.getColor(headerView.getContext(),
                        R.color.secondary_text));
            }
            headerView.setText(item.formatTitle(tokens));

            // The icon and footer are hidden when the item has no theme or an empty subtitle, so
            // recycled rows drop stale content.
            OsIconFactory icon = item.getTheme();
            CharSequence summary = item.formatSubtitle(tokens, showOnlyLocal);
            if (icon != null) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageDrawable(icon.getDrawable(iconView.getContext()));
            } else {
                iconView.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(summary)) {
                footerView.setVisibility(View.GONE);
            } else {
                footerView.setVisibility(View.VISIBLE);
                footerView.setText(summary);
            }
            // Hidden by default. It is shown only when an active connection for this host id has a
            // session that exists but is not connected, and the loop stops at the first such
            // session.
            progressView.setVisibility(View.GONE);
            if (item.getConnection() != null && item.getConnection().getHostId() != null) {
                for (ActiveConnection activeConnection : SessionManager.getInstance().getActiveConnections()) {
                    if (item.getConnection().getHostId().equals(activeConnection.getHostId())) {
                        TerminalSession session = SessionManager.getInstance()
                                .getSession((int)activeConnection.getId());
                        if (session != null && !session.isConnected()) {
                            progressView.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
            }
        }
    }
}
