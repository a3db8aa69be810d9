/*
 * Binds a list of RemoteFile entries to rows that reuse the host list's layout. BaseItemHolder
 * handles taps through the given listener, and this adapter's selection tells each row whether it
 * shows as selected.
 */
package com.server.auditor.ssh.client.sftp.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.holder.BaseItemHolder;
import com.server.auditor.ssh.client.fragments.hostlist.ItemActionListener;
import com.valmenex.terminal.transport.common.files.RemoteFile;

import java.util.List;

/**
 * A pane's file list: a row per entry (name over its permissions and size), folders and files
 * with their own icons; selected rows show the check mark.
 */
public class SftpFilesAdapter extends BaseRecyclerAdapter {

    private final Context context;
    /**
     * Held as passed, not copied, so changes the owner makes to the list show after a notify call.
     */
    private final List<RemoteFile> entries;
    private final ItemActionListener listener;

    public SftpFilesAdapter(Context context, List<RemoteFile> entries, ItemActionListener listener) {
        this.context = context;
        this.entries = entries;
        this.listener = listener;
    }

    public RemoteFile getEntry(int position) {
        return entries.get(position);
    }

    /** Rows flip at once; the duration asked for is not used. */
    public void setAnimationDuration(long duration) {
    }

    /** Rows are drawn without animation. */
    public void setAnimationEnabled(boolean enabled) {
    }

    /** The adapter holds nothing to release. */
    public void release() {
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is one view type, so every holder is a FileHolder, which the cast in
        // onBindViewHolder relies on.
        return new FileHolder(LayoutInflater.from(context).inflate(R.layout.hosts_recycler_item, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((FileHolder) holder).bind(entries.get(position), isSelected(position));
    }

    private static class FileHolder extends BaseItemHolder<RemoteFile> {

        FileHolder(View itemView, ItemActionListener listener) {
            super(itemView, listener);
        }

        @Override
        protected void bindContent(RemoteFile entry, boolean flipped) {
            getHeaderText().setText(entry.getName());
            // The parent entry ".." gets an empty footer. A folder shows its attributes and two
            // spaces with no size; a 2048-byte file shows its attributes, two spaces, then 2048.
            getFooterText().setText("..".equals(entry.getName()) ? ""
                    : entry.getAttributes(0) + "  " + (entry.isDirectory() ? "" : entry.getSize()));
            getIconImage().setImageResource(entry.isDirectory() ? R.drawable.ic_sftp_folder : R.drawable.ic_sftp_file);
        }
    }
}
