/*
 * Adapts the flat list of BucketItem rows built by AwsBucketsFragment to a RecyclerView. Each
 * item's getViewType picks its holder: a region header gets a text header, and a bucket gets a
 * clickable row that shows the bucket name and reports taps to the ItemActionListener. The list is
 * held by reference, so the owning fragment refills it in place and then calls
 * notifyDataSetChanged.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostlist.ItemActionListener;
import com.server.auditor.ssh.client.fragments.holder.BaseItemHolder;
import com.server.auditor.ssh.client.fragments.holder.BaseViewHolder;
import com.server.auditor.ssh.client.fragments.holder.TextViewHolder;
import com.server.auditor.ssh.client.models.HostBucketWrapper;

import java.util.List;

public class BucketsAdapter extends RecyclerView.Adapter {
    /**
     * The caller's list, not a copy; changes show only after the caller notifies the adapter.
     */
    private List<BucketItem> items;
    private ItemActionListener selectionListener;

    public BucketsAdapter(List<BucketItem> items, ItemActionListener listener) {
        this.items = items;
        this.selectionListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public BaseViewHolder<BucketItem> createItemHolder(ViewGroup parent, int viewType) {
        // -1 is the header type from BucketItem.getViewType; every other value builds a bucket
        // row.
        if (viewType == -1) {
            return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false));
        } else {
            return new BucketViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.buckets_recycler_item, parent, false), selectionListener);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        BaseViewHolder<BucketItem> holder = (BaseViewHolder<BucketItem>) viewHolder;
        bindItem(holder, position);
    }

    public void bindItem(BaseViewHolder<BucketItem> viewHolder, int position) {
        // Rows are never shown highlighted.
        viewHolder.bind(items.get(position), false);
    }

    private static class BucketViewHolder extends BaseItemHolder {

        TextView headerText2;

        BucketViewHolder(View itemView, ItemActionListener itemActionListener) {
            super(itemView, itemActionListener);
            headerText2 = (TextView) itemView.findViewById(R.id.header_text);
        }

        protected void bindBucket(BucketItem item, boolean highlighted) {
            // Shows the bucket's name from its S3 connection; the highlighted flag is not used.
            headerText2.setText(item.bucket.getS3Connection().getBucket().getName());
        }

        @Override
        protected void bindContent(Object item, boolean highlighted) {
            bindBucket((BucketItem) item, highlighted);
        }
    }


    private static class HeaderViewHolder extends TextViewHolder<BucketItem> {

        HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(BucketItem bucketItem, boolean highlighted) {
            getTextView().setText(bucketItem.regionName);
        }
    }

    /**
     * Each constructor sets just one field: a header has a regionName and a null bucket, and a
     * bucket row has a bucket and a null regionName. A null wrapper therefore yields a header-type
     * row.
     */
    static class BucketItem {
        String regionName;
        HostBucketWrapper bucket;

        public BucketItem(HostBucketWrapper bucket) {
            this.bucket = bucket;
        }

        public BucketItem(String regionName) {
            this.regionName = regionName;
        }

        // Region headers use -1, buckets use 1
        public int getViewType() {
            return bucket != null ? 1 : -1;
        }
    }
}
