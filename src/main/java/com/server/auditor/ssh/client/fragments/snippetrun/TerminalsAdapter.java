/*
 * Adapts a list of active connections, each wrapped in a ConnectionItem, for a RecyclerView. Every
 * row is a ConnectionViewHolder inflated from one layout. It gets the callbacks and the grid,
 * preview and close flags as they stand when the holder is created. Selection state comes from
 * BaseRecyclerAdapter through isSelected and is handed to each holder on bind. Item ids are the
 * connections' own ids, so rows keep their identity across full rebuilds of the list.
 */
package com.server.auditor.ssh.client.fragments.snippetrun;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.valmenex.terminal.colors.ColorSchemes;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.fragments.hostlist.ItemActionListener;
import com.server.auditor.ssh.client.fragments.holder.BaseViewHolder;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;
import com.server.auditor.ssh.client.utils.icons.IconProvider;

import java.util.List;

class TerminalsAdapter extends BaseRecyclerAdapter {

    interface ConnectionCallbacks extends ItemActionListener {
        void onCloseClicked(int position);
    }

    static class ConnectionItem {
        ActiveConnection connection;

        ConnectionItem(ActiveConnection connection) {
            this.connection = connection;
        }
    }

    /**
     * Static, so every adapter shares it, and each new adapter overwrites it with the
     * "color_scheme_settings" preference or the default scheme.
     */
    static String colorScheme;
    /**
     * Kept by reference: the owner edits this same list and then calls notifyDataSetChanged, and
     * the adapter never copies it.
     */
    private List<TerminalsAdapter.ConnectionItem> connections;
    private ConnectionCallbacks listener;
    private IconProvider iconProvider;
    /**
     * Animation delay in milliseconds, returned by getDelay for callers that animate selection
     * changes.
     */
    private long delay = 300;
    private boolean gridMode;
    private boolean showPreview = true;
    private boolean showClose = false;

    TerminalsAdapter(List<TerminalsAdapter.ConnectionItem> connections,
                     ConnectionCallbacks listener) {
        this.connections = connections;
        this.listener = listener;
        colorScheme = AppComponent.getInstance().getSharedPreferences()
                .getString("color_scheme_settings", ColorSchemes.getDefaultColorScheme());

        // Stable ids rely on getItemId, so two items whose connections share an id would be
        // treated as one row.
        setHasStableIds(true);
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }


    /**
     * Read at holder creation and by getItemViewType, so call notifyDataSetChanged after changing
     * it for existing rows to be rebuilt.
     */
    void setGridMode(boolean gridMode) {
        this.gridMode = gridMode;
    }

    public void setShowPreview(boolean showPreview) {
        this.showPreview = showPreview;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    @Override
    public int getItemCount() {
        return connections.size();
    }

    @Override
    public long getItemId(int position) {
        return connections.get(position).connection.getId();
    }

    @Override
    public int getItemViewType(int position) {
        // Grid and list rows get different view types (1 and 0), so after a mode switch the
        // RecyclerView creates fresh holders instead of reusing ones built with the old flags.
        return gridMode ? 1 : 0;
    }

    public BaseViewHolder<ConnectionItem> createHolder(ViewGroup parent, int type) {
        if (iconProvider == null) {
            iconProvider = new IconProvider(parent.getContext());
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The flags are copied into the holder here, so later calls to setShowPreview or
        // setShowClose affect only holders created afterwards.
        return new ConnectionViewHolder(inflater.inflate(R.layout.terminals_recycler_item, parent, false),
                listener, gridMode, showPreview, showClose);
    }

    public void bindHolder(BaseViewHolder<ConnectionItem> holder, int position) {
        holder.bind(connections.get(position), isSelected(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only source of holders and always returns a
        // ConnectionViewHolder built for ConnectionItem.
        bindHolder((BaseViewHolder<ConnectionItem>) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createHolder(parent, type);
    }

}
