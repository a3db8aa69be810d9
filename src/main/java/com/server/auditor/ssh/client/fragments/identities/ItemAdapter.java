/*
 * Binds a flat list of Item rows to a RecyclerView. Each Item holds one of an identity, an SSH key
 * or a header string, and getType derives the view type from whichever is set. onCreateViewHolder
 * gives the header type a text holder and every other type one shared row holder, whose
 * bindContent branches on the type again. The selection state comes from the base adapter's
 * isSelected and is passed into bind for each row.
 */
package com.server.auditor.ssh.client.fragments.identities;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.holder.BaseItemHolder;
import com.server.auditor.ssh.client.fragments.holder.BaseViewHolder;
import com.server.auditor.ssh.client.fragments.holder.TextViewHolder;
import com.server.auditor.ssh.client.fragments.hostlist.ItemActionListener;
import com.server.auditor.ssh.client.keymanager.SshKeyModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;

import java.util.List;

/**
 * The keychain's rows: section headers, identities (type 0) and SSH keys (type 1), selectable.
 */
public class ItemAdapter extends BaseRecyclerAdapter {

    /**
     * Negative so it cannot clash with the 0 and 1 used for identities and keys.
     */
    private static final int TYPE_HEADER = -1;

    public static class Item {
        public Identity identity;
        public SshKeyModel sshKey;
        private String header;

        public Item(Identity identity) {
            this.identity = identity;
        }

        public Item(SshKeyModel sshKey) {
            this.sshKey = sshKey;
        }

        public Item(String header) {
            this.header = header;
        }

        public int getType() {
            // Identity wins when both are set. With neither set, the item counts as a header even
            // if its header string is null.
            return identity != null ? 0 : sshKey != null ? 1 : TYPE_HEADER;
        }
    }

    /**
     * Kept by reference, not copied, so the caller's list and the adapter's rows are the same
     * object.
     */
    private final List<Item> items;
    private final ItemActionListener listener;
    /**
     * Starts at 300. This class only stores the value and hands it back.
     */
    private long animationDuration = 300L;

    public ItemAdapter(List<Item> items, ItemActionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public long getAnimationDuration() {
        return animationDuration;
    }

    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderHolder(inflater.inflate(R.layout.header, parent, false));
        }
        // Identities and keys share one row layout and holder. The listener is handed to the
        // holder as it is built.
        return new RowHolder(inflater.inflate(R.layout.hosts_recycler_item, parent, false), listener);
    }

    /**
     * The cast relies on every holder made above being a BaseViewHolder of Item. The selection
     * flag is looked up by position on every bind.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((BaseViewHolder<Item>) holder).bind(items.get(position), isSelected(position));
    }

    /** An identity shows its title (its username without one) over its username; a key its label. */
    private static class RowHolder extends BaseItemHolder<Item> {

        RowHolder(View itemView, ItemActionListener listener) {
            super(itemView, listener);
        }

        @Override
        protected void bindContent(Item item, boolean flipped) {
            // Anything other than type 0 is treated as a key. Headers never reach this code
            // because they get HeaderHolder.
            if (item.getType() == 0) {
                String title = item.identity.getTitle();
                // An empty or null title falls back to the username, so an untitled identity for
                // user root shows root as both header and footer.
                getHeaderText().setText(TextUtils.isEmpty(title) ? item.identity.getUsername() : title);
                getFooterText().setText(item.identity.getUsername());
                getIconImage().setImageResource(R.drawable.ic_identity);
            } else {
                getHeaderText().setText(item.sshKey.getLabel());
                getFooterText().setText(R.string.ssh_key_footer);
                getIconImage().setImageResource(R.drawable.ic_ssh_key);
            }
        }
    }

    private static class HeaderHolder extends TextViewHolder<Item> {

        HeaderHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(Item item, boolean isSelected) {
            // Selection is ignored here, so a header only ever shows its text.
            getTextView().setText(item.header);
        }
    }
}
