/*
 * Lets the user pick the parent group of the item being edited and passes the choice to three
 * places: the HostEditModel, the title on screen and both settings editors. setup and
 * setHostEditModel must be called before any choice is made, because setParentGroup uses all of
 * them. The chooser lists every non-deleted group except those linked to the edited group, and
 * clearing sets no group.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.hostedit.HostEditModel;
import com.server.auditor.ssh.client.fragments.hostedit.properties.SshPropertiesEditor;
import com.server.auditor.ssh.client.fragments.hostedit.properties.TelnetPropertiesEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * The group row of an editor: a tap asks for a group among those stored (leaving out the edited
 * group and the groups inside it), the clear button takes the top level. The choice goes into the
 * edit model and to the settings editors, which show what the group passes on.
 */
public class ParentGroupEditorLayout extends LinearLayout {

    private final TextView groupTextView;
    private SshPropertiesEditor sshEditor;
    private TelnetPropertiesEditor telnetEditor;
    private HostEditModel hostEditModel;
    /**
     * Stays 0 until setEditedGroupId is called; groups are compared with it by database id.
     */
    private long editedGroupId;

    public ParentGroupEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.parent_group_editor_item_layout, this);
        groupTextView = (TextView) findViewById(R.id.parent_group_text_view);
        // Tapping the row and tapping the select button both open the chooser.
        setOnClickListener(new ParentGroupClickListener(this));
        findViewById(R.id.parent_group_select_button).setOnClickListener(new ParentGroupSecondaryClickListener(this));
        findViewById(R.id.parent_group_clear_button).setOnClickListener(new ParentGroupTertiaryClickListener(this));
    }

    /**
     * Only the two editors are kept; the fragment manager is not used.
     */
    public void setup(FragmentManager fragmentManager, SshPropertiesEditor sshEditor, TelnetPropertiesEditor telnetEditor) {
        this.sshEditor = sshEditor;
        this.telnetEditor = telnetEditor;
    }

    public void setHostEditModel(HostEditModel hostEditModel) {
        this.hostEditModel = hostEditModel;
    }

    /** The group being edited, which cannot go inside itself. */
    public void setEditedGroupId(long editedGroupId) {
        this.editedGroupId = editedGroupId;
    }

    public void setParentGroup(GroupDBModel group) {
        hostEditModel.group = group;
        // A null group shows an empty title.
        groupTextView.setText(group == null ? null : group.getTitle());
        sshEditor.setGroup(group);
        telnetEditor.setGroup(group);
    }

    final void onLayoutClick(View view) {
        chooseGroup();
    }

    final void onSelectButtonClick(View view) {
        chooseGroup();
    }

    final void onClearButtonClick(View view) {
        // Null stands for no parent group.
        setParentGroup(null);
    }

    private void chooseGroup() {
        GroupDBAdapter groupDBAdapter = AppComponent.getInstance().getGroupDBAdapter();
        final List<GroupDBModel> groups = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (GroupDBModel group : groupDBAdapter.getItemListWhichNotDeleted()) {
            boolean inside = false;
            // A group is left out when any group that getGroupWithParents returns for it has the
            // edited group's id.
            for (GroupDBModel parent : groupDBAdapter.getGroupWithParents(group.getIdInDatabase())) {
                // The |= keeps inside true once any match is seen.
                inside |= parent.getIdInDatabase() == editedGroupId;
            }
            if (!inside) {
                // groups and titles are filled together, so the dialog's position indexes both.
                groups.add(group);
                titles.add(group.getTitle());
            }
        }
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.choose_group)
                .setItems(titles.toArray(new String[0]), (dialog, which) -> setParentGroup(groups.get(which)))
                .show();
    }
}
