/*
 * Binds identities read from the database to single-line rows and keeps a list of selected
 * positions that drives each row's activated look. A tap never changes the selection itself; the
 * listener decides and calls toggleSelection or clearSelections, then refreshes the rows.
 */
package com.server.auditor.ssh.client.session;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.models.Identity;

import java.util.ArrayList;
import java.util.List;

/**
 * The keychain's identities on the username prompt; a tap is reported to the listener, which
 * chooses what is selected.
 */
class IdentityListAdapter extends RecyclerView.Adapter<IdentityListAdapter.ViewHolder> {

    interface IdentitySelectionListener {
        void onIdentitySelected(int identityPosition);
    }

    private final List<Identity> identities;
    /**
     * Holds positions, not identities, so it stays meaningful only while the identity list keeps
     * its order.
     */
    private final List<Integer> selectedItems = new ArrayList<>();
    private final LayoutInflater inflater;
    private final IdentitySelectionListener listener;

    IdentityListAdapter(Context context, IdentitySelectionListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        identities = AppComponent.getInstance().getIdentityDBAdapter().getItemsForBaseAdapter();
    }

    Identity getIdentity(int position) {
        return identities.get(position);
    }

    int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * @return the selected positions
     */
    List<Integer> getSelectedItems() {
        return selectedItems;
    }

    void clearSelections() {
        selectedItems.clear();
    }

    /**
     * No row is redrawn here; the caller must notify the adapter for the activated state to change
     * on screen.
     */
    void toggleSelection(int position) {
        // remove is given an Integer, so it removes that value, not the element at that index:
        // with [2, 5], toggling 5 gives [2], and toggling 7 then gives [2, 7].
        if (!selectedItems.remove(Integer.valueOf(position))) {
            selectedItems.add(position);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(android.R.layout.simple_list_item_activated_1, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Identity identity = identities.get(position);
        holder.text.setText(TextUtils.isEmpty(identity.getTitle()) ? identity.getUsername() : identity.getTitle());
        holder.itemView.setActivated(selectedItems.contains(position));
    }

    @Override
    public int getItemCount() {
        return identities.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
            // or before layout, and the listener is handed that value as is.
            listener.onIdentitySelected(getAdapterPosition());
        }
    }
}
