/*
 * Keeps its own copy of the host list and shows each host's header text in the platform's one-line
 * list row. setItems and clear replace everything and redraw all rows, while addHost inserts a
 * single host at position 0 and notifies only that row.
 */
package com.server.auditor.ssh.client.adapters.common.hosts;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosts of a jump-host chain, one name per row, in chain order.
 */
public class HostsAdapter extends RecyclerView.Adapter<HostsAdapter.HostViewHolder> {

    private final Context context;
    private final List<Host> items = new ArrayList<>();

    public HostsAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<Host> hosts) {
        // The hosts are copied into the adapter's list, so later changes to the caller's list show
        // only after another setItems.
        items.clear();
        items.addAll(hosts);
        notifyDataSetChanged();
    }

    /** Puts the host at the front of the chain. */
    public void addHost(Host host) {
        // Inserting at 0 moves every existing host down one position; notifyItemInserted(0) lets
        // RecyclerView shift the rows instead of rebinding all of them.
        items.add(0, host);
        notifyItemInserted(0);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public HostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HostViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(HostViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(items.get(position).getHeaderText());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class HostViewHolder extends RecyclerView.ViewHolder {
        HostViewHolder(View itemView) {
            super(itemView);
        }
    }
}
