/*
 * Recycler adapter for a mixed list of section headers, hosts and groups, each wrapped in a
 * ListItem whose filled field decides its view type. The adapter keeps the list it was given, plus
 * settings set from outside: list mode, compact mode and search words. List mode and compact mode
 * are copied into a host holder only when that holder is created, while search words are read on
 * every bind. Host rows also reflect live sessions from the SessionManager singleton. A count
 * badge opens a popup menu for connecting, jumping to an open terminal or closing sessions, and
 * each pick comes back through MenuItemClickListener.
 */
package com.server.auditor.ssh.client.fragments.hostlist;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.analytics.HostEventTracker;
import com.server.auditor.ssh.client.utils.TextFormatter;
import com.server.auditor.ssh.client.utils.icons.IconProvider;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.icons.OsIconFactory;
import com.server.auditor.ssh.client.fragments.holder.BaseItemHolder;
import com.server.auditor.ssh.client.fragments.holder.BaseViewHolder;
import com.server.auditor.ssh.client.fragments.holder.TextViewHolder;
import com.server.auditor.ssh.client.fragments.hostlist.BaseHostsFragment.ConnectionType;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.valmenex.terminal.session.TerminalSession;

import java.text.MessageFormat;
import java.util.List;

public class HostsGroupsAdapter extends BaseRecyclerAdapter {
    /**
     * Any view type code other than the host or group code gets a header holder in
     * createItemViewHolder.
     */
    private static final int ITEM_TYPE_HEADER = -1;
    private static final int ITEM_TYPE_HOST = 0;
    private static final int ITEM_TYPE_GROUP = 1;

    /**
     * Each constructor fills only one of host, group or headerText, and getType infers the kind
     * from which one is present.
     */
    public static class ListItem {
        public Host host;
        public GroupDBModel group;
        String headerText;

        public ListItem(Host host) {
            this.host = host;
        }

        public ListItem(GroupDBModel group) {
            this.group = group;
        }

        public ListItem(String headerText) {
            this.headerText = headerText;
        }

        /**
         * Non-empty header text wins. Otherwise a non-null host makes a host item, and anything
         * else, including a header with empty text or a null group, counts as a group.
         */
        public int getType() {
            if (!TextUtils.isEmpty(headerText)) {
                return ITEM_TYPE_HEADER;
            }
            return (host != null ? ITEM_TYPE_HOST : ITEM_TYPE_GROUP);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ListItem) {
                if (super.equals(o)) {
                    ListItem that = (ListItem) o;
                    if (this.getType() == that.getType()) {
                        if ((this.host != null && this.host.equals(that.host)) ||
                                (this.host == null && that.host == null && this.group != null
                                    && this.group.equals(that.group))) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }
    }

    private List<ListItem> items;
    private ItemActionListener eventListener;
    /**
     * Read only when a host holder is created, so later changes reach only holders created
     * afterwards; recycled holders keep the old value.
     */
    private ConnectionType listMode;
    private long delay = 300;
    private IconProvider iconHelper;
    private boolean compactMode = false;
    /**
     * Search words shared by all rows. Host and group holders read them at bind time, so a new
     * array takes effect once rows are rebound.
     */
    private String[] highlightWords;

    private String[] getHighlightWords() {
        return highlightWords;
    }

    /**
     * Static holder for host rows. It keeps its own copies of list mode and the compact flag from
     * creation, and its own icon provider for the footer text. The adapter pushes search words
     * into it before every bind.
     */
    private static class HostViewHolder extends BaseItemHolder {
        TextView aliasView;
        IconProvider itemIcons;
        String[] highlightWords;
        boolean compact;
        ConnectionType listMode;

        HostViewHolder(View itemView, ItemActionListener eventListener, ConnectionType listMode, boolean compactMode) {
            super(itemView, eventListener);
            itemIcons = new IconProvider(itemView.getContext());
            this.listMode = listMode;
            aliasView = (TextView) itemView.findViewById(R.id.additional_clickable_info);
            compact = compactMode;
        }

        /**
         * Counts the active connections whose host id equals this host's id. It shows the progress
         * view if any of them has a session that exists but is not connected, and switches the
         * icon and footer to the connected look when the count is above zero.
         */
        private void bindConnectionInfo(Host host) {
            final Context context = itemView.getContext();
            // Progress and the plain icon are reset first because a recycled holder may still show
            // another row's session state.
            getGridProgressView().setVisibility(View.GONE);
            getIconImage().setImageDrawable(OsIconFactory.getIcon(host.getOsModelType())
                    .getDrawable(context));
            int connectionsCount = 0;
            for (ActiveConnection connection : SessionManager.getInstance().getActiveConnections()) {
                if (connection.getHostId() != null && connection.getHostId()
                        .equals(host.getId())) {
                    connectionsCount++;
                    TerminalSession session = SessionManager.getInstance().getSession((int) connection.getId());
                    if (session != null && !session.isConnected()) {
                        getGridProgressView()
                                .setVisibility(View.VISIBLE);
                    }
                }
            }

            // The footer then reads the active label in place of the connection text set by
            // bindItem.
            if (connectionsCount > 0) {
                getIconImage().setImageDrawable(OsIconFactory.getIcon(host.getOsModelType())
                        .getConnectedDrawable(context));
                getFooterText().setText(R.string.active);
                getFooterText().setTypeface(null, Typeface.NORMAL);
            }

            // There is no badge for hosts without sessions or in SFTP list mode; INVISIBLE still
            // keeps the badge's layout space.
            if (connectionsCount == 0 || listMode == ConnectionType.SFTP) {
                aliasView.setVisibility(View.INVISIBLE);
            } else {
                String number = String.valueOf(connectionsCount);
                // the trailing character is replaced by the drop-down arrow image
                SpannableString spannableString = new SpannableString(number + 'a');
                // The arrow is given bounds at its intrinsic size because an ImageSpan draws its
                // drawable within those bounds. For example, three sessions show as 3 followed by
                // the arrow over the one extra character.
                Drawable drawable = ContextCompat.getDrawable(aliasView.getContext(), R.drawable.ic_arrow_drop_down_black_24dp);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                spannableString.setSpan(new ImageSpan(drawable), number.length(), number.length() + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                aliasView.setText(spannableString);
                aliasView.setVisibility(View.VISIBLE);
                // Tapping the badge opens this host's connection menu.
                aliasView.setOnClickListener(new ConnectionMenuListener(host));
            }
        }

        private void setHighlightWords(String[] words) {
            highlightWords = words;
        }

        /**
         * The header is the host's header text, with search words highlighted when any are set.
         * The icon starts in its connected style, and connection state is applied on top only
         * outside compact mode, so compact rows keep that icon.
         */
        protected void bindItem(ListItem item, boolean isSelected) {
            final Host host = item.host;
            Context context = itemView.getContext();
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(host.getHeaderText());
            if (highlightWords != null && highlightWords.length > 0)
                spannableStringBuilder = TextFormatter.highlightWords(highlightWords, spannableStringBuilder);
            getHeaderText().setText(spannableStringBuilder);
            getIconImage().setImageDrawable(OsIconFactory.getIcon(host.getOsModelType())
                    .getConnectedDrawable(context));

            SpannableStringBuilder connectionInfoSpan = itemIcons.getConnectionInfo(host, highlightWords);
            getFooterText().setText(connectionInfoSpan);
            // Visibility is set both ways because a recycled holder may carry GONE from a previous
            // row with empty connection info.
            if (TextUtils.isEmpty(connectionInfoSpan))
                getFooterText().setVisibility(View.GONE);
            else
                getFooterText().setVisibility(View.VISIBLE);
            if (!compact)
                bindConnectionInfo(host);
        }

        @Override
        protected void bindContent(Object item, boolean isSelected) {
            bindItem((ListItem) item, isSelected);
        }
    }

    /**
     * Non-static, which lets it read the adapter's current search words directly at bind time
     * instead of having them pushed in as host holders do.
     */
    private class GroupViewHolder extends BaseItemHolder {

        GroupViewHolder(View itemView, ItemActionListener eventListener) {
            super(itemView, eventListener);
        }

        protected void bindItem(ListItem item, boolean isSelected) {
            final Context context = itemView.getContext();
            final GroupDBModel group = item.group;
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(group.getTitle());
            if(getHighlightWords() != null && getHighlightWords().length > 0)
                spannableStringBuilder = TextFormatter.highlightWords(getHighlightWords(), spannableStringBuilder);
            getHeaderText().setText(spannableStringBuilder);

            // The hosts_plurals string is used as a MessageFormat pattern, with the count of all
            // hosts nested under the group as argument {0}.
            String countHostsText = MessageFormat.format(context.getResources().getString(R.string.hosts_plurals), group.getCountAllNestedHosts());
            getFooterText().setText(countHostsText);
            getIconImage().setImageDrawable(OsIconFactory.GROUP
                    .getConnectedDrawable(context));
        }

        @Override
        protected void bindContent(Object item, boolean isSelected) {
            bindItem((ListItem) item, isSelected);
        }
    }

    /**
     * Binds only the header text and ignores the selected state.
     */
    private static class HeaderViewHolder extends TextViewHolder<ListItem> {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(ListItem item, boolean isSelected) {
            TextView view = getTextView();
            view.setText(item.headerText);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * Stable ids are the String hash of a type prefix plus the database id, so a host and a group
     * with the same number get different ids; for example, host 5 hashes the text host5. A null
     * host gives 0 and a null group gives -1.
     */
    private long hashIdForHost(Host host) {
        return host == null ? 0 : ("host" + host.getId()).hashCode();
    }

    private long hashIdForGroup(GroupDBModel group) {
        return group == null ? -1 : ("group" + group.getIdInDatabase()).hashCode();
    }

    /**
     * Keeps the caller's list by reference, so the caller's later edits show up once the adapter
     * is notified. Stable ids let RecyclerView match rows across such updates through getItemId.
     */
    HostsGroupsAdapter(List<ListItem> items, ItemActionListener eventListener) {
        this.items = items;
        this.eventListener = eventListener;
        this.setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Headers are identified by the hash of their text, while hosts and groups use their prefixed
     * hashes.
     */
    @Override
    public long getItemId(int position) {
        final ListItem item = items.get(position);
        final long result;
        if (item.getType() == ITEM_TYPE_HEADER) {
            result = item.headerText.hashCode();
        } else {
            final Host host = item.host;
            result = item.getType() == ITEM_TYPE_HOST ? hashIdForHost(host) : hashIdForGroup(item.group);
        }
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        bindViewHolder((BaseViewHolder) vh, position);
    }


    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setListMode(ConnectionType listMode) {
        this.listMode = listMode;
    }

    public void setCompactMode(boolean compactMode) {
        this.compactMode = compactMode;
    }

    public void setHighlightWords(String[] highlightWords) {
        this.highlightWords = highlightWords;
    }

    /**
     * Host and group rows share one item layout, whose root must be a LinearLayout for the cast to
     * succeed; any other view type gets the header layout. Host holders capture the current list
     * mode and compact flag here.
     */
    public BaseViewHolder<ListItem> createItemViewHolder(ViewGroup parent, int viewType) {
        if (iconHelper == null)
            iconHelper = new IconProvider(parent.getContext());
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.hosts_recycler_item, parent, false);
        View headerView = inflater.inflate(R.layout.header, parent, false);
        BaseViewHolder vh;
        switch (viewType) {
            case ITEM_TYPE_HOST:
                vh = new HostViewHolder(v, eventListener, listMode, compactMode);
                break;

            case ITEM_TYPE_GROUP:
                vh = new GroupViewHolder(v, eventListener);
                break;

            default:
                vh = new HeaderViewHolder(headerView);
                break;
        }

        return vh;
    }

    /**
     * Host holders get the current search words just before binding because they keep their own
     * copy. The cast depends on the view type matching the holder created for that type.
     */
    public void bindViewHolder(BaseViewHolder<ListItem> holder, int position) {
        if (getItemViewType(position) == ITEM_TYPE_HOST)
            ((HostViewHolder) holder).setHighlightWords(getHighlightWords());
        holder.bind(items.get(position), isSelected(position));
    }



    /**
     * Builds and shows a popup for one host. It holds a Connect entry with id -1, one entry per
     * active connection of this host using the connection id as its menu id, and a close entry
     * with id -2 when at least one such connection exists.
     */
    static class ConnectionMenuListener implements View.OnClickListener {
        private Host host;

        ConnectionMenuListener(Host host) {
            this.host = host;
        }

        @Override
        public void onClick(View v) {
            final Context context = v.getContext();
            PopupMenu popupMenu = new PopupMenu(context, v);
            popupMenu.getMenu().add(0, -1, 0, context.getString(R.string.connect));
            int index = 1;
            for (ActiveConnection connection : SessionManager.getInstance().getActiveConnections()
                    ) {
                if (host == null || connection.getHostId() == null || !connection.getHostId().equals(host.getId()))
                    continue;
                // Without an alias, SSH entries show user@host when the URI carries user info and
                // the bare host otherwise, and telnet entries show the host; other types keep the
                // alias as it is.
                String itemText = connection.getAlias();
                if (TextUtils.isEmpty(itemText))
                    switch (connection.getType()) {
                        case ssh:
                        case both_ssh_telnet:
                            String hostText = null;
                            if (connection.getUri() != null && !TextUtils.isEmpty(connection.getUri()
                                    .getUserInfo()))
                                hostText = String.format("%s@%s", connection.getUri()
                                        .getUserInfo(), connection.getHost());
                            if (TextUtils.isEmpty(hostText))
                                hostText = connection.getHost();
                            itemText = hostText;
                            break;

                        case telnet:
                            itemText = connection.getHost();
                            break;
                    }
                // From the second entry on, the running number is appended; for example, two
                // sessions to the same host show as host and host  (2).
                if (index > 1)
                    itemText = String.format("%s  (%d)", itemText, index);
                else itemText = String.format("%s",itemText);
                // The long connection id is narrowed to int as the menu id, and onMenuItemSelected
                // passes that id on to startTerminal.
                popupMenu.getMenu().add(0, (int) connection.getId(), 0, itemText);
                index++;
            }

            // After the loop, index is one more than the number of session entries, so 2 means
            // exactly one session and selects the singular close label.
            if (index != 1)
                popupMenu.getMenu()
                        .add(0, -2, 0, context.getString(index == 2 ? R.string.close_connection : R.string.close_all_connection));
            popupMenu.setOnMenuItemClickListener(new MenuItemClickListener(this, context));
            popupMenu.show();
        }

        /**
         * -2 logs the event and disconnects every session of the host, -1 opens a new default
         * connection, and any other id opens that connection's terminal. The click is always
         * reported as handled.
         */
        final boolean onMenuItemSelected(Context context, MenuItem item) {
            switch (item.getItemId()) {
                case -2:
                    HostEventTracker.logSessionClosedAllFromHostItem();
                    SessionManager.getInstance().disconnectHost(host);

                    break;
                case -1:
                    ConnectionLauncher.connectDefault(context, host);
                    break;

                default:
                    ConnectionLauncher.startTerminal(context, item.getItemId());
            }

            return true;
        }
    }
}
