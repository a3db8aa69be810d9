/*
 * Edits one port-knocking entry: a title, an ordered list of knock rules (port plus TCP, UDP or
 * pause) and an optional remote host. onCreate takes the model from the arguments (or makes a
 * blank one), builds the host picker and parses the stored expression into rules. onCreateView
 * hands that same list to a RecyclerView adapter whose callbacks change it in place, and adds a
 * drag helper. save checks the rules, serializes them into a comma-separated expression and writes
 * through the API adapter. It then pops the back stack, starts a full sync and posts an update
 * event.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.fragments.hostlist.picker.HostPickerAdapterFactory;
import com.server.auditor.ssh.client.fragments.hostlist.picker.HostPickerView;
import com.server.auditor.ssh.client.fragments.hostedit.EditorMenuFragment;
import com.server.auditor.ssh.client.fragments.hostlist.BaseHostsFragment;
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.knock.KnockProtocol;
import com.server.auditor.ssh.client.knock.KnockRule;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.models.connections.HostType;

import java.util.ArrayList;
import java.util.List;

public class PortKnockingFragment extends EditorMenuFragment implements SelectionActionListener {

    /**
     * Replaced by a blank model in onCreate when no argument is given, so it is non-null once
     * onCreate has run.
     */
    private PortKnockingDBModel model;

    private RecyclerView ruleRecycler = null;
    private PortKnockingAdapter rulesAdapter;
    /**
     * Shared by reference with rulesAdapter: a titled first item, rule items, then a trailing item
     * built with no arguments; every change here needs a matching adapter notify call.
     */
    private List<PortKnockingAdapter.ListItem> rules = new ArrayList<>();
    private ItemTouchHelper touchHelper;
    private EditText titleEdit;
    private Host host;
    private HostPickerView hostPickerFragment;
    private View detachHostView;

    /**
     * A null model leaves the fragment without arguments, and onCreate then falls back to a blank
     * model.
     */
    public static PortKnockingFragment newInstance(@Nullable PortKnockingDBModel model) {
        PortKnockingFragment fragment = new PortKnockingFragment();
        if (model == null)
            return fragment;

        Bundle args = new Bundle();
        args.putParcelable("bundle_snippet_key", model);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Makes the text from "More information" to the end of the hint bold and clickable; a tap
     * opens the port knocking article with ACTION_VIEW, and if no activity can handle it two
     * toasts explain this and show the address.
     */
    private void initOverheadHint(View cridentialsHostsContainer) {
        TextView tv = (TextView) cridentialsHostsContainer.findViewById(R.id.overhead_hint_view);
        SpannableString spannableString = new SpannableString(getString(R.string.port_knocking_create_hint));

        int startIndexOfLink = spannableString.toString().indexOf("More information");
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                try {
                    Uri url = Uri.parse("https://en.wikipedia.org/wiki/Port_knocking");
                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), "No application can handle this request." +
                            "\nPlease install a webbrowser",  Toast.LENGTH_LONG).show();
                    Toast.makeText(getContext(), "https://en.wikipedia.org/wiki/Port_knocking",  Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link text without an underline; the transparent highlight colour below
                // also hides the tap highlight.
                ds.setUnderlineText(false);
            }
        }, startIndexOfLink, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndexOfLink, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv.setText(spannableString);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setHighlightColor(android.graphics.Color.TRANSPARENT);
    }

    /**
     * The detach button is shown only while a host is selected; the picker is told about the host
     * so it can display it.
     */
    private void updateHostView() {
        if (host != null) {
            hostPickerFragment.selectHost(host);
            detachHostView.setVisibility(View.VISIBLE);
        } else {
            detachHostView.setVisibility(View.GONE);
        }
    }

    /**
     * Picker results come back through SnippetHostSelectListener, which receives this fragment.
     */
    private void setupHostPicker() {
        hostPickerFragment = new HostPickerView(getActivity(),
                getActivity().getSupportFragmentManager(),
                R.id.content_frame,
                BaseHostsFragment.ConnectionType.PortKnocking,
                new SnippetHostSelectListener(this));
        hostPickerFragment.setFormatter(new HostPickerAdapterFactory());
    }

    /**
     * Only an empty title is filled, so text the user typed survives onStart running again, for
     * example after returning from the host picker.
     */
    private void prefillTitle() {
        if (model != null) {
            if (TextUtils.isEmpty(titleEdit.getText())) {
                titleEdit.setText(model.getTitle());
            }
        }

        // Posting defers SnippetInitRunnable until the recycler's queued UI work has run.
        ruleRecycler.post(new SnippetInitRunnable(this));
    }

    // Parses comma separated "port[:TCP|UDP|P]" entries; an unknown protocol stops parsing.
    private void loadRules() {
        // Example: " 22, 80:udp,5:P" loses its whitespace to "22,80:udp,5:P" and gives TCP 22, UDP
        // 80 and a pause of 5; a bare port defaults to TCP, empty pieces from ",," are skipped,
        // and an entry with two colons has parts.length 3 and so is read as TCP with its first
        // part as the port.
        String expression = (model != null)? model.getExpression() : "";

        rules.clear();
        rules.add(new PortKnockingAdapter.ListItem("Knock sequence"));
        for (String rule: expression.replaceAll("\\s", "").split(",")) {
            if (rule.isEmpty())
                continue;

            String parts[] = rule.split(":");
            if (parts.length > 0) {
                int port = Integer.parseInt(parts[0].trim());

                if (parts.length == 2) {
                    String protocol = parts[1].trim();


                    if (protocol.equalsIgnoreCase("TCP")) {
                        rules.add(new PortKnockingAdapter.ListItem(new KnockRule(port,KnockProtocol.TCP)));
                    }
                    else if (protocol.equalsIgnoreCase("UDP")) {
                        rules.add(new PortKnockingAdapter.ListItem(new KnockRule(port,KnockProtocol.UDP)));
                    }
                    else if (protocol.equalsIgnoreCase("P")) {
                        rules.add(new PortKnockingAdapter.ListItem(new KnockRule(port,KnockProtocol.Pause)));
                    }
                    else {
                        return;
                    }
                }
                else {
                    rules.add(new PortKnockingAdapter.ListItem(new KnockRule(port,KnockProtocol.TCP)));
                }
            }
        }

        // Only the title item exists when nothing was parsed, so one blank TCP row with port 0 is
        // added for the user to fill in.
        if (rules.size() == 1) {
            rules.add(new PortKnockingAdapter.ListItem(new KnockRule(0, KnockProtocol.TCP)));
        }
        // Trailing item; onAddLine inserts before it and onRemove never removes it.
        rules.add(new PortKnockingAdapter.ListItem());
    }

    private void setupEmptyState() {

    }


    /**
     * Copies the server id, update time and local id from the current model so the save updates
     * the same record instead of creating a new one.
     */
    private PortKnockingDBModel buildModel() {
        PortKnockingDBModel result = new PortKnockingDBModel(titleEdit.getText().toString(), serializeRules(), null);
        if (model != null) {
            result.setIdOnServer(model.getIdOnServer());
            result.setUpdatedAtTime(model.getUpdatedAtTime());
            result.setIdInDatabase(model.getIdInDatabase());
        }

        // The host id is the local database id of the selected host; it is null when no host is
        // selected or the lookup returns nothing.
        if (host != null) {
            HostDBModel hostModel = AppComponent.getInstance().getHostsDBAdapter().getItemByLocalId(host.getId());
            if (hostModel != null) {
                result.setHostId(hostModel.getIdInDatabase());
            } else {
                result.setHostId(null);
            }
        } else {
            result.setHostId(null);
        }

        return  result;
    }

    /**
     * Joins every rule item (view type 0) with a nonzero port, comma-separated, in list order, so
     * a drag reorder changes the saved sequence; rows still at port 0 are left out.
     */
    private String serializeRules() {

        StringBuilder sb = new StringBuilder();
        for (PortKnockingAdapter.ListItem item : rules) {
            if (item.getViewType() == 0 && item.rule.getPort() != 0) {
                if (sb.length() > 0) {
                    sb.append(",");
                }

                sb.append(item.rule.toString());
            }
        }

        return sb.toString();
    }

    /**
     * Long-press drag is off in RuleTouchCallback, so a drag begins only through this call.
     */
    final void startRuleDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }


    /**
     * A null host is ignored, so this can't clear the selection; the detach handler clears the
     * field directly. A host whose type is not remote is rejected with IllegalArgumentException.
     */
    final void setHost(Host host) {
        if (host != null) {
            if (host.getHostType() != HostType.remote) {
                throw new IllegalArgumentException("Selected host has invalid type");
            }
            this.host = host;
        }
    }

    @Override
    public boolean isSaveEnabled() {
        return false;
    }

    @Override
    public void onViewReady() {

    }

    @Override
    public int getTitleResId() {
        return R.string.port_knocking_new;
    }

    @Override
    protected void save() {
        // Any rule row with port 0 turns on the adapter's required-field errors and aborts the
        // save; with no rule rows at all it returns without showing anything. Example: rows 22 and
        // 0 show the error and nothing is written.
        int filledRules = 0;
        for(int i = 0; i < rules.size(); i++) {
            PortKnockingAdapter.ListItem item = rules.get(i);
            if (item.getViewType() == 0) {
                if (item.rule.getPort() == 0) {
                    rulesAdapter.setRequiredErrors(true);
                    rulesAdapter.notifyDataSetChanged();
                    return;
                }

                filledRules++;
            }
        }

        if (filledRules == 0)
            return;

        rulesAdapter.setRequiredErrors(false);
        rulesAdapter.notifyDataSetChanged();


        PortKnockingDBModel item = buildModel();
        // A nonzero local database id means the record already exists and is updated with put;
        // otherwise it is created with post.
        if (model != null && model.getIdInDatabase() != 0L) {
            AppComponent.getInstance().getPortKnockingApiAdapter().putItem(item);
        } else {
            AppComponent.getInstance().getPortKnockingApiAdapter().postItem(item);
        }

        // Leaves the editor before syncing and notifying listeners, so the event carries the item
        // built here rather than the screen's state.
        getFragmentManager().popBackStack();
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
        EventBus.getInstance().post(new PortKnockingUpdateEvent(new PortKnockingItem(item)));
    }

    /**
     * Clears the host activity's floating menu buttons while this editor is shown; a layout
     * without the menu is skipped.
     */
    protected void hideFloatingMenu() {
        FloatingActionMenu menu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if (menu != null) {
            menu.removeAllMenuButtons();
            menu.setIconAnimated(false);
        }
    }

    final void refreshRules() {
        rulesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            model = getArguments().getParcelable("bundle_snippet_key");
        }

        if (model == null) {
            model = new PortKnockingDBModel("", "", 0L);
        }

        setupHostPicker();
        loadRules();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Uses an integer resource as the alpha of the first menu item's icon, so the menu set up
        // by the superclass must contain at least one item.
        int saveItemAlphaAnimationDuration = getResources().getInteger(R.integer.save_item_alpha_100);
        menu.getItem(0).getIcon().setAlpha(saveItemAlphaAnimationDuration);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        String screenName = getResources().getString(getTitleResId());
        Analytics.getInstance().sendScreenName(screenName);

        final View root = inflater.inflate(R.layout.port_knocking_edit_fragment, container, false);
        ruleRecycler = (RecyclerView)root.findViewById(R.id.portKnockingRuleRecycler);
        ruleRecycler.setHasFixedSize(true);
        rulesAdapter = new PortKnockingAdapter(rules, new PortKnockingAdapter.PortKnockingListener() {
            @Override
            public void onAddLine() {
                // Inserts before the trailing item and notifies the new item's index. Example:
                // with size 4 (title, two rules, trailing) the row goes to index 3, size becomes
                // 5, and 5 - 2 = 3 is notified.
                rules.add(rules.size() - 1, new PortKnockingAdapter.ListItem(new KnockRule(0, KnockProtocol.TCP)));
                rulesAdapter.notifyItemInserted(rules.size() - 2);
            }

            @Override
            public void onRemove(int adapterPosition) {
                // Ignores lists with one item or fewer and any position at or past the trailing
                // item, so the trailing item always stays.
                if (rules.size() <= 1 || adapterPosition >= rules.size() - 1)
                    return;
                rules.remove(adapterPosition);
                rulesAdapter.notifyItemRemoved(adapterPosition);
            }

            @Override
            public void onPortChanged(int adapterPosition, int port) {
                if (adapterPosition < 0 || adapterPosition >= rules.size())
                    return;

                // A nonzero port is always stored; 0 is stored only before the last rule row
                // (index size - 2). Example: with size 5 and rules at 1 to 3, clearing row 3 keeps
                // its old port, while clearing row 2 stores 0, which save then rejects.
                if (port != 0 && rules.get(adapterPosition).rule.getPort() != 0) {
                    rules.get(adapterPosition).rule.setPort(port);
                } else if (port != 0 && rules.get(adapterPosition).rule.getPort() == 0) {
                    rules.get(adapterPosition).rule.setPort(port);
                } else if (port == 0 && adapterPosition < rules.size() - 2){
                    rules.get(adapterPosition).rule.setPort(port);
                }
                rulesAdapter.notifyDataSetChanged();
            }

            @Override
            public void onProtocolChanged(int adapterPosition, KnockProtocol protocol) {
                if (adapterPosition < 0 || adapterPosition >= rules.size())
                    return;

                KnockRule rule = rules.get(adapterPosition).rule;
                switch (protocol) {
                    case TCP:
                        rule.setProtocol(KnockProtocol.TCP);
                        break;
                    case UDP:
                        rule.setProtocol(KnockProtocol.UDP);
                        break;
                    case Pause:
                        rule.setProtocol(KnockProtocol.Pause);
                        break;
                }
                rulesAdapter.notifyDataSetChanged();
            }
        }, new SnippetViewHolderListener(this));

        ruleRecycler.setAdapter(rulesAdapter);
        ruleRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter doubles as the ItemMoveCallback, so a vertical drag reorders rows through
        // it.
        RuleTouchCallback touchCallback = new RuleTouchCallback(rulesAdapter);
        touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(ruleRecycler);

        detachHostView = root.findViewById(R.id.detachHost);
        titleEdit = (EditText) root.findViewById(R.id.editForTitleOfSnippet);

        // Loads the saved host from the model's host id only when the picker has not already
        // supplied one.
        if (host == null && model != null && model.getHostId() != null) {
            host = AppComponent.getInstance().getHostsDBAdapter().getApplicationModel(model.getHostId());
        }

        // Detaching clears the host field, the picker selection and the model's host id, then
        // re-attaches the picker into its emptied container; buildModel then saves a null host id
        // because host is null.
        detachHostView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host = null;
                hostPickerFragment.selectHost(null);
                if (model != null) {
                    model.setHostId(0L);
                }
                ViewGroup parent = (ViewGroup) root.findViewById(R.id.host_picker_root);
                parent.removeAllViews();
                hostPickerFragment.attachTo(parent);
                detachHostView.setVisibility(View.GONE);
            }
        });

        initOverheadHint(root);
        setupEmptyState();

        // Attached before updateHostView so that selectHost acts on a picker already placed in the
        // layout.
        hostPickerFragment.attachTo((ViewGroup)root.findViewById(R.id.host_picker_root));

        updateHostView();
        hideFloatingMenu();

        return wrapWithLayout(root, R.layout.base_fragment_layout);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is filled here rather than in onCreateView; see prefillTitle for why an
        // existing title is kept.
        prefillTitle();
    }

}
