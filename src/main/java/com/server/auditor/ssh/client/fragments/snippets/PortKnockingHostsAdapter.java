/*
 * Shows hosts as rows of a RecyclerView along with the state of a port-knocking run for each one.
 * Each HostItem carries the host plus knocking and success flags, knocked and total counts and a
 * Reactive Streams subscription; HostViewHolder turns that state into progress text, a Cancel or
 * Connect action, or an error look. The row as a whole takes no clicks; only the action text
 * reports a click, through HostViewHolderClickListener, to the ItemActionListener with the row's
 * adapter position. Stable ids come from host ids.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.icons.OsIconFactory;
import com.server.auditor.ssh.client.fragments.holder.BaseItemHolder;
import com.server.auditor.ssh.client.fragments.holder.BaseViewHolder;
import com.server.auditor.ssh.client.fragments.hostlist.ItemActionListener;
import com.server.auditor.ssh.client.utils.icons.IconProvider;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;
import org.reactivestreams.Subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PortKnockingHostsAdapter extends BaseRecyclerAdapter {

    /**
     * The constructor replaces this with the caller's list reference, so changes the caller makes
     * to that list show up here once the adapter is notified.
     */
    private List<HostItem> items = new ArrayList<>();
    private ItemActionListener clickListener;
    private View emptyView;
    private long refreshDelay = 300;
    private IconProvider iconProvider;

    PortKnockingHostsAdapter(List<HostItem> items, ItemActionListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
        // Stable ids are the host ids from getItemId, so two items with the same host id would
        // share one id.
        setHasStableIds(true);
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            if (getItemCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    public BaseViewHolder<HostItem> createHolder(ViewGroup parent, int viewType) {
        updateEmptyView();
        // Created lazily from the first parent's context.
        if (iconProvider == null) {
            iconProvider = new IconProvider(parent.getContext());
        }

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.port_knocking_hosts_recycler_item, parent, false);

        return new HostViewHolder(view, clickListener);
    }

    public void bindHolder(BaseViewHolder<HostItem> holder, final int position) {
        // The selection state comes from the base adapter's isSelected for the same position.
        holder.bind(items.get(position), isSelected(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public long getItemId(int position) {
        return items.get(position).host.getId();
    }

    @Override
    public int getItemViewType(int position) {
        // Each HostItem reports type 0, so the list has a single view type.
        return items.get(position).getItemType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public static class HostItem {

        public HostItem(Host host) {
            this.host = host;
        }

        public Host host;

        private boolean isKnocking = false;
        private boolean isSuccess = false;
        /**
         * Holds the subscription of a running knock; the item only stores it and hands it back.
         */
        private Subscription knockProgress = null;
        private int knockedCount = 0;
        private int totalCount = 0;

        public int getItemType() {
            return 0;
        }

        public void setKnockedCount(int knockedCount) {
            this.knockedCount = knockedCount;
        }

        public void setKnockProgress(Subscription progress) {
            knockProgress = progress;
        }

        public void setKnocking(boolean knocking) {
            isKnocking = knocking;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        public void setSuccess(boolean success) {
            this.isSuccess = success;
        }

        public boolean isKnocking() {
            return isKnocking;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public Subscription getKnockProgress() {
            return knockProgress;
        }

        @Override
        public boolean equals(Object o) {
            boolean compareResult = false;
            if (o instanceof HostItem) {
                HostItem item = (HostItem) o;
                compareResult = super.equals(o) &&
                        getItemType() == item.getItemType() &&
                        (host != null && host.equals(item.host));
            }
            return compareResult;
        }
    }


    static class HostViewHolder extends BaseItemHolder {

        View clickableLayout;
        IconProvider iconHelper;
        TextView additionalInfo;
        View progressView;
        View progressBar;
        View exitStatusView;

        HostViewHolder(View itemView, final ItemActionListener listener) {
            super(itemView, listener);
            clickableLayout = itemView.findViewById(R.id.clickable_layout);
            // Clearing the row's listener leaves the action text as the only clickable part.
            clickableLayout.setOnClickListener(null);

            iconHelper = new IconProvider(itemView.getContext());
            additionalInfo = (TextView) itemView.findViewById(R.id.additional_clickable_info);
            progressView = itemView.findViewById(R.id.gridProgressView);

            progressBar = itemView.findViewById(R.id.progress);
            exitStatusView = itemView.findViewById(R.id.exit_status);

            // The listener captures this holder, so a click reads the holder's position at click
            // time rather than at bind time.
            additionalInfo.setOnClickListener(new HostViewHolderClickListener(this, listener));
        }

        /**
         * The position is read when the click happens and is NO_POSITION while the row is being
         * removed or laid out, in which case the click is dropped; the listener receives null
         * instead of a view.
         */
        final void onAdditionalInfoClick(ItemActionListener clickListener, View view) {
            int position = getAdapterPosition();

            if (clickListener != null && position != RecyclerView.NO_POSITION)
                clickListener.onClick(position, null);
        }

        @Override
        protected void bindContent(Object itemEntity, boolean lastPosition) {
            bindItem((HostItem) itemEntity, lastPosition);
        }

        /**
         * The footer is first set to the header text and then overwritten by whichever state
         * branch runs. While knocking, the connected icon, the progress bar and an upper-case
         * Cancel are shown, and the footer reads, for example, "Knocked 2 from 5" for counts 2 and
         * 5. Otherwise the plain icon is shown: on success an upper-case Connect and the success
         * circle appear, and on failure the action is hidden and the error circle and a tinted
         * background appear.
         */
        protected void bindItem(HostItem item, boolean lastPosition) {
            Context context = itemView.getContext();
            Host host = item.host;

            SpannableStringBuilder headerText = new SpannableStringBuilder(host.getHeaderText());
            getHeaderText().setText(headerText);
            getIconImage().setImageDrawable(OsIconFactory.getIcon(host.getOsModelType()).getConnectedDrawable(context));
            getFooterText().setText(host.getHeaderText());

            // Reset on every bind because holders are recycled and the error branch changes the
            // background.
            clickableLayout.setBackgroundResource(R.color.white);
            progressView.setVisibility(View.VISIBLE);

            if (item.isKnocking) {
                progressBar.setVisibility(View.VISIBLE);
                additionalInfo.setText(additionalInfo.getContext().getText(R.string.cancel).toString().toUpperCase());
                additionalInfo.setVisibility(View.VISIBLE);
                getFooterText().setText(String.format(Locale.getDefault(), "Knocked %d from %d", item.knockedCount, item.totalCount));
                exitStatusView.setVisibility(View.INVISIBLE);
            } else {
                getIconImage().setImageDrawable(OsIconFactory.getIcon(host.getOsModelType()).getDrawable(context));
                progressBar.setVisibility(View.GONE);
                if (item.isSuccess) {
                    additionalInfo.setText(additionalInfo.getContext().getText(R.string.connect).toString().toUpperCase());
                    getFooterText().setText(R.string.port_knocking_success_state);
                    additionalInfo.setVisibility(View.VISIBLE);
                    exitStatusView.setBackgroundResource(R.drawable.snippet_success_exit_code_circle);
                    exitStatusView.setVisibility(View.VISIBLE);
                } else {
                    additionalInfo.setText("");
                    getFooterText().setText(R.string.port_knocking_error_state);
                    additionalInfo.setVisibility(View.INVISIBLE);
                    exitStatusView.setBackgroundResource(R.drawable.snippet_error_exit_code_circle);
                    exitStatusView.setVisibility(View.VISIBLE);
                    clickableLayout.setBackgroundResource(R.color.primary_light_b95);
                }
            }
        }

    }
}
