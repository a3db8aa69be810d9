/*
 * Shows a flat list of ListItem entries in a RecyclerView, where each entry is either a section
 * header or a port-forwarding rule. Each item's getViewType picks the holder: 1 builds an
 * ActiveRuleViewHolder from the rule row layout, and any other value builds a HeaderViewHolder
 * that shows only the title. A rule row shows its alias or address, its description and a type
 * icon from the active or inactive map. Its close button and progress view take their state from
 * the rule and from SessionManager. The constructor keeps the caller's list object itself, so
 * edits the caller makes show up once it notifies the adapter.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.holder.BaseItemHolder;
import com.server.auditor.ssh.client.fragments.holder.BaseViewHolder;
import com.server.auditor.ssh.client.fragments.holder.TextViewHolder;
import com.server.auditor.ssh.client.fragments.hostlist.ItemActionListener;
import com.server.auditor.ssh.client.utils.NetworkUtils;
import com.server.auditor.ssh.client.utils.icons.IconProvider;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PFRulesAdapter extends BaseRecyclerAdapter {

    /**
     * Icon resources keyed by the string that getRuleType returns, shared by every adapter; a rule
     * type missing from the map leaves the row's icon as it was.
     */
    private static final Map<String, Integer> activeIcons = new HashMap<>();
    private static final Map<String, Integer> inactiveIcons = new HashMap<>();
    private List<ListItem> items = new ArrayList<>();
    private OnRuleActionListener listener;
    /**
     * Animation delay in milliseconds that the adapter only stores; the fragment sets 300 before
     * animated selection toggles and 0 before clearing or deleting, and reads it back for
     * AnimationCallback.animate.
     */
    private long delay = 300L;
    /**
     * Built lazily on the first holder creation, because it needs a Context, which only the parent
     * view supplies here.
     */
    private IconProvider iconHelper;

    static {
        activeIcons.put("Dynamic Rule", R.drawable.ic_pf_dynamic_active_circle);
        activeIcons.put("Local Rule", R.drawable.ic_pf_local_active_circle);
        activeIcons.put("Remote Rule", R.drawable.ic_pf_remote_active_circle);

        inactiveIcons.put("Dynamic Rule", R.drawable.ic_pf_dynamic_inactive_circle);
        inactiveIcons.put("Local Rule", R.drawable.ic_pf_local_inactive_circle);
        inactiveIcons.put("Remote Rule", R.drawable.ic_pf_remote_inactive_circle);
    }

    private static class HeaderViewHolder extends TextViewHolder<ListItem> {

        HeaderViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Header rows show only headerTitle; the selection flag is ignored.
         */
        @Override
        public void bind(ListItem item, boolean isSelected) {
            getTextView().setText(item.headerTitle);
        }
    }

    public PFRulesAdapter(List<ListItem> items, OnRuleActionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    /**
     * Maps the view type to a holder: 1 (a rule item) gives an ActiveRuleViewHolder, and any other
     * value, such as -1 for a header, gives a HeaderViewHolder. Both layouts are inflated with
     * attachToRoot false, leaving attachment to the RecyclerView.
     */
    public BaseViewHolder<ListItem> createItemHolder(ViewGroup parent, int viewType) {
        if (iconHelper == null) {
            iconHelper = new IconProvider(parent.getContext());
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.pf_rules_recycler_item, parent, false);
        View h = inflater.inflate(R.layout.header, parent, false);

        RecyclerView.ViewHolder viewHolder;

        switch (viewType) {
            case 1: {
                viewHolder = new ActiveRuleViewHolder(v, listener);
                break;
            }
            default: {
                viewHolder = new HeaderViewHolder(h); // use HeaderViewHolder if other type of item
            }
        }

        return (BaseViewHolder<ListItem>) viewHolder;

    }

    /**
     * Binds the item at the position together with its selection state from the base adapter's
     * isSelected.
     */
    public void bindItemHolder(BaseViewHolder<ListItem> holder, int position) {
        holder.bind(items.get(position), isSelected(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns 1 for a rule item and -1 for a header, the values that createItemHolder switches on.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((BaseViewHolder<ListItem>) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * Holder for a rule row; its constructor wires the close button and the progress view to the
     * same listener that the base holder receives.
     */
    static class ActiveRuleViewHolder extends BaseItemHolder {

        View closeButton;

        ActiveRuleViewHolder(View itemView, final OnRuleActionListener listener) {
            super(itemView, listener);
            closeButton = itemView.findViewById(R.id.button_close);
            closeButton.setOnClickListener(new CloseClickListener(this, listener));
            getGridProgressView().setOnClickListener(new ItemClickListener(this, listener));
        }

        /**
         * The position is read with getAdapterPosition at click time, not stored at bind time, so
         * it follows the row after insertions or removals above it.
         */
        final void onItemClicked(OnRuleActionListener listener, View view) {
            int pos = getAdapterPosition();
            if (listener != null) {
                listener.onRuleSelected(pos);
            }
        }

        /**
         * Makes the same onRuleSelected call as an item click; in the fragment that call stops
         * forwarding for an active rule with a running session.
         */
        final void onCloseClicked(OnRuleActionListener listener, View view) {
            int pos = getAdapterPosition();
            if (listener != null) {
                listener.onRuleSelected(pos);
            }
        }

        /**
         * Only rule items reach this holder, so item.ruleItem is non-null here. Each view state is
         * reset first because holders are recycled between rows.
         */
        protected void bind(ListItem item, boolean isSelected) {
            PFRuleViewItem pfRuleViewItem = item.ruleItem;
            closeButton.setVisibility(View.INVISIBLE);
            // A non-empty remote alias wins; otherwise the header shows an address built from the
            // host and the user and port of getSafeSshProperties.
            if (!TextUtils.isEmpty(pfRuleViewItem.getRemoteAlias()))
                getHeaderText().setText(pfRuleViewItem.getRemoteAlias());
            else
                getHeaderText().setText(NetworkUtils.buildAddress(pfRuleViewItem.getHost(), pfRuleViewItem.getSafeSshProperties().getUser(),
                        pfRuleViewItem.getSafeSshProperties().getPort()));
            getFooterText().setText(pfRuleViewItem.getDescription());

            // Every bind starts with the progress view hidden and without a click listener; it is
            // shown only for an active rule whose session exists but is not connected.
            getGridProgressView().setVisibility(View.GONE);
            getGridProgressView().setOnClickListener(null);

            Map<String, Integer> iconMap = inactiveIcons;

            // May be null, and the check below then treats the rule as having no session.
            List<Integer> sessionsIds = SessionManager.getInstance().getActiveRuleIds();

            // The ids are Integers, so the long id is cast before contains: rule id 7L becomes
            // Integer 7 and matches an entry of 7, while a boxed Long would never equal an
            // Integer.
            if (pfRuleViewItem.isActive() && sessionsIds != null && sessionsIds.contains((int) pfRuleViewItem.getId())) {
                if(!SessionManager.getInstance().getRuleSession(pfRuleViewItem.getId()).isConnected())
                    getGridProgressView().setVisibility(View.VISIBLE);
            }
            // isActive alone chooses the active icon set and shows the close button, whatever the
            // session list holds.
            if (pfRuleViewItem.isActive()) {
                iconMap = activeIcons;
                closeButton.setVisibility(View.VISIBLE);
            }

            // For example, an active rule of type "Local Rule" gets ic_pf_local_active_circle; an
            // unknown type yields null and the image is left unchanged.
            Integer resId = iconMap.get(pfRuleViewItem.getRuleType());
            if (resId != null) {
                getIconImage().setImageResource(resId);
            }

        }

        // Untyped entry point of the base holder, forwarded to the typed bind
        @Override
        protected void bindContent(Object item, boolean isSelected) {
            bind((ListItem) item, isSelected);
        }


    }

    /**
     * Each constructor sets exactly one of ruleItem and headerTitle, and getViewType reports which
     * one by testing ruleItem for null.
     */
    public static class ListItem {

        PFRuleViewItem ruleItem;
        String headerTitle;

        public ListItem(PFRuleViewItem ruleItem) {
            this.ruleItem = ruleItem;
        }

        public ListItem(String headerTitle) {
            this.headerTitle = headerTitle;
        }

        public int getViewType() {
            return ruleItem != null ? 1 : -1;
        }

        /**
         * super here is Object, whose equals is identity, so the result is true only when o is
         * this same instance and it holds a rule; a header item is unequal even to itself.
         */
        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof ListItem) {
                ListItem other = (ListItem) o;
                result = super.equals(o) && getViewType() == other.getViewType() &&
                        ruleItem != null && ruleItem.equals(other.ruleItem);
            }
            return result;
        }
    }

    /**
     * Adds onRuleSelected, which receives the adapter position of the rule row whose close button
     * or progress view was clicked.
     */
    public interface OnRuleActionListener extends ItemActionListener {
        void onRuleSelected(int pos);
    }

}
