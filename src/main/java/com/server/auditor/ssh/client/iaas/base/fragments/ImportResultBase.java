package com.server.auditor.ssh.client.iaas.base.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.fragments.editors.remote.RemoteConnectionEditorFragment;
import com.server.auditor.ssh.client.iaas.base.ImportItem;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The servers found, each ticked; Import (in the activity's action container) stores the ticked
 * ones as SSH hosts in the chosen group (stored first when new) with the chosen tags, marked for
 * sync, and ends the activity with a "message" telling how many.
 */
public abstract class ImportResultBase extends Fragment {

    private List<ImportItem> items = new ArrayList<>();
    private GroupDBModel group;
    private List<TagDBModel> tags = new ArrayList<>();
    private final List<CheckBox> checks = new ArrayList<>();

    protected abstract int getOneHostMessage();

    protected abstract int getManyHostsMessage();

    protected abstract void reportImported(String groupLabel, String tagsLabel, int total, int chosen, int tagsSize);

    public void setItems(List<ImportItem> items) {
        this.items = items;
    }

    public void setGroup(GroupDBModel group) {
        this.group = group;
    }

    public void setTags(List<TagDBModel> tags) {
        this.tags = tags;
    }

    public int getTitle() {
        return R.string.import_result_title;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.import_result_layout, container, false);
        LinearLayout list = (LinearLayout) view.findViewById(R.id.import_items);
        checks.clear();
        for (ImportItem item : items) {
            CheckBox check = new CheckBox(getActivity());
            check.setText(item.getName() + "\n" + item.getAddress() + "\n" + TextUtils.join(", ", item.getLabels()));
            check.setChecked(true);
            list.addView(check);
            checks.add(check);
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewGroup actions = (ViewGroup) getActivity().findViewById(R.id.import_action_container);
        if (actions != null) {
            actions.removeAllViews();
            LayoutInflater.from(actions.getContext()).inflate(R.layout.import_result_action_layout, actions, true)
                    .findViewById(R.id.import_hosts_button).setOnClickListener(v -> importChosen());
        }
    }

    private void importChosen() {
        Long groupId = storeGroup();
        List<TagDBModel> storedTags = storeTags();
        int chosen = 0;
        for (int i = 0; i < items.size(); i++) {
            if (checks.get(i).isChecked()) {
                ImportItem item = items.get(i);
                RemoteConnectionEditorFragment.storeHost(0, new HostDBModel(TextUtils.isEmpty(item.getName()) ? null : item.getName(),
                        item.getAddress(), groupId, null, new SshProperties(), null), storedTags);
                chosen++;
            }
        }
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
        Bundle args = getArguments();
        reportImported(args.getString("group_chosen_label"), args.getString("tags_chosen_label"), items.size(),
                chosen, args.getInt("count_of_tags"));
        String message = chosen == 1 ? getString(getOneHostMessage()) : getString(getManyHostsMessage(), chosen);
        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("message", message));
        getActivity().finish();
    }

    /** The chosen group's local id: a stored group with its title, or the group stored now. */
    private Long storeGroup() {
        if (group == null) {
            return null;
        }
        for (GroupDBModel stored : AppComponent.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted()) {
            if (stored.getTitle().equals(group.getTitle())) {
                return stored.getIdInDatabase();
            }
        }
        return new ApiAdapter<>(AppComponent.getInstance().getGroupDBAdapter()).postItem(group);
    }

    /** The chosen tags as stored tags: the stored tag with each title, or the tag stored now. */
    private List<TagDBModel> storeTags() {
        List<TagDBModel> stored = new ArrayList<>();
        for (TagDBModel tag : tags) {
            TagDBModel item = AppComponent.getInstance().getTagDBAdapter().getDBItemByLabel(tag.getTitle());
            if (item == null) {
                long id = AppComponent.getInstance().getTagApiAdapter().postItem(tag);
                item = AppComponent.getInstance().getTagDBAdapter().getItemByLocalId(id);
            }
            stored.add(item);
        }
        return stored;
    }
}
