/*
 * Reuses the host editor for groups. onCreate loads the group whose local id is in the arguments
 * and copies its title, parent group and SSH and telnet settings into the shared edit model.
 * setupEditor hides the editors that a group has no use for. save builds a new GroupDBModel from
 * the screen and either rewrites the stored row or posts a new one, then starts a full sync and
 * pops the back stack.
 */
package com.server.auditor.ssh.client.fragments.editors.group;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.hostedit.HostEditBaseFragment;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;

/**
 * The editor of a group: its name (required), the group it sits in and its own SSH and telnet
 * settings (an open section), which the hosts and groups inside it inherit. Save stores it
 * marked for sync and goes back.
 */
public class GroupEditorFragment extends HostEditBaseFragment {

    /**
     * Argument key for the local id of the group being edited.
     */
    private static final String EDITED_GROUP_ID = "edited_group_id";

    private GroupDBModel editedGroup;

    /** The editor of the group with this local id, or of a new group when there is none. */
    public static GroupEditorFragment newInstance(long groupId) {
        GroupEditorFragment fragment = new GroupEditorFragment();
        Bundle args = new Bundle();
        args.putLong(EDITED_GROUP_ID, groupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GroupDBAdapter groupDBAdapter = AppComponent.getInstance().getGroupDBAdapter();
        // This lookup decides between editing and creating. When no group is found, editedGroup
        // stays null and the edit model keeps its defaults.
        editedGroup = groupDBAdapter.getItemByLocalId(getArguments().getLong(EDITED_GROUP_ID));
        if (editedGroup != null) {
            hostEditModel.alias = editedGroup.getTitle();
            // A top-level group has no parent id. Otherwise the parent row is loaded so the group
            // field can show it.
            hostEditModel.group = editedGroup.getParentGroupId() == null ? null
                    : groupDBAdapter.getItemByLocalId(editedGroup.getParentGroupId());
            hostEditModel.sshProperties = editedGroup.getSshProperties();
            hostEditModel.telnetProperties = editedGroup.getTelnetProperties();
        }
    }

    @Override
    public int getTitleResId() {
        return editedGroup != null ? R.string.edit_group : R.string.new_group;
    }

    @Override
    protected void setupEditor(View root) {
        root.findViewById(R.id.hostname_editor_layout).setVisibility(View.GONE);
        root.findViewById(R.id.tag_editor_layout).setVisibility(View.GONE);
        root.findViewById(R.id.backspace_type_editor_layout).setVisibility(View.GONE);
        aliasEditText.setHint(R.string.group_name);
        parentGroupEditor.setEditedGroupId(editedGroup == null ? 0 : editedGroup.getIdInDatabase());
        setAlias(hostEditModel.alias);
    }

    @Override
    public void onViewReady() {
    }

    @Override
    public boolean isSaveEnabled() {
        return true;
    }

    @Override
    protected void save() {
        // A name made only of spaces counts as empty. The error stays on the field and nothing is
        // stored.
        if (TextUtils.isEmpty(getAlias().trim())) {
            aliasEditText.setError(getString(R.string.required_field));
            return;
        }
        // The name is stored trimmed, and a closed section gives null settings instead of what it
        // holds.
        GroupDBModel model = new GroupDBModel(getAlias().trim(), getGroup() == null ? null : getGroup().getIdInDatabase(),
                sshEditor.isExpanded() ? sshEditor.getProperties() : null,
                telnetEditor.isExpanded() ? telnetEditor.getProperties() : null);
        GroupDBAdapter groupDBAdapter = AppComponent.getInstance().getGroupDBAdapter();
        if (editedGroup != null) {
            ContentValues values = model.toContentValues();
            // The fresh model's server id and update time are dropped, so the update leaves the
            // stored values unchanged.
            values.remove("id_on_server");
            values.remove("updated_at");
            groupDBAdapter.editByLocalId(editedGroup.getIdInDatabase(), values);
        } else {
            new ApiAdapter<>(groupDBAdapter).postItem(model);
        }
        // Sync starts before the screen is left, both for an edited group and for a new one.
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
        getFragmentManager().popBackStack();
    }
}
