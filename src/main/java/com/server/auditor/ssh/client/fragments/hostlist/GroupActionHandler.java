/*
 * Turns group ids from a rule action into group models loaded through the app's group database
 * adapter. It then hands them to hooks that a subclass implements: one group for a single pick, or
 * a list plus a parent id for a multi-pick.
 */
package com.server.auditor.ssh.client.fragments.hostlist;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.actions.RuleActionListener;

import java.util.ArrayList;
import java.util.List;

public abstract class GroupActionHandler implements RuleActionListener {
    /**
     * A single pick loads the group by its local id and passes it on without checking the id
     * first.
     */
    @Override
    public void onItemSelected(long id) {
        onGroupSelected(AppComponent.getInstance().getGroupDBAdapter().getItemByLocalId(id));
    }

    public abstract void onGroupSelected(GroupDBModel group);

    public abstract void onGroupsSelected(List<GroupDBModel> groups, Long groupId);

    @Override
    public void onItemsSelected(long[] groupIds) {
        List<GroupDBModel> groups = new ArrayList<>();
        Long firstGroupId = null;
        // Ids of zero or below are skipped. The parent id passed on is the first non-null parent
        // found in array order; for example, ids {0, 7, 9} give groups 7 and 9 with group 7's
        // parent id, unless that parent is null.
        for (long groupId : groupIds) {
            if (groupId > 0) {
                GroupDBModel model = AppComponent.getInstance().getGroupDBAdapter().getItemByLocalId(groupId);
                groups.add(model);
                firstGroupId = firstGroupId == null ? model.getParentGroupId() : firstGroupId;
            }
        }
        if (groups.size() > 0)
            onGroupsSelected(groups, firstGroupId);
    }
}
