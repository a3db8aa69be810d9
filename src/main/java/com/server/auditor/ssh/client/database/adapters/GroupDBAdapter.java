/*
 * Each group read from the table comes with a count of the live hosts in its whole subtree, and
 * with its SSH and telnet settings loaded through ConnectionPropertiesLoader. getGroupWithParents
 * walks parent_group_id upward, one lookup per level.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.util.ArrayList;
import java.util.List;

/** The groups table; a group is read with its own SSH and telnet settings. */
public class GroupDBAdapter extends SyncableDbAdapter<GroupDBModel> {

    /** Hosts not deleted in a group and in all groups below it. */
    private static final String COUNT_NESTED_HOSTS = "WITH RECURSIVE nested(id) AS "
            + "(SELECT CAST(? AS INTEGER) UNION SELECT groups._id FROM groups JOIN nested "
            + "ON groups.parent_group_id = nested.id WHERE groups.status != ?) "
            + "SELECT COUNT(*) FROM hosts WHERE status != ? AND group_id IN (SELECT id FROM nested)";

    private final ConnectionPropertiesLoader propertiesLoader;

    public GroupDBAdapter(SQLiteOpenHelper helper, IdentityDBAdapter identityDBAdapter,
                          SnippetDBAdapter snippetDBAdapter) {
        super(helper, "groups");
        propertiesLoader = new ConnectionPropertiesLoader(identityDBAdapter, snippetDBAdapter);
    }

    @Override
    protected GroupDBModel createItem(ContentValues values) {
        // Runs one recursive query for each group read. The id placeholder is bound as text, so
        // CAST makes it match the integer parent_group_id. Deleted subgroups are left out together
        // with everything below them, and UNION drops repeated ids. Example: group 1 has 2 hosts
        // and its subgroup 2 has 3, so group 1 counts 5.
        int count = (int) DatabaseUtils.longForQuery(helper.getReadableDatabase(), COUNT_NESTED_HOSTS,
                new String[]{values.getAsString("_id"), DELETED, DELETED});
        return new GroupDBModel(values, count,
                propertiesLoader.load(values.getAsString("ssh_config"), SshProperties.class),
                propertiesLoader.load(values.getAsString("telnet_config"), TelnetProperties.class));
    }

    /** The group with this local id, then its parent, and so on up to a top-level group. */
    public List<GroupDBModel> getGroupWithParents(long groupId) {
        // The list starts empty, so an unknown id returns an empty list; otherwise the first
        // element is the group that was asked for.
        List<GroupDBModel> groups = new ArrayList<>();
        GroupDBModel group = getItemByLocalId(groupId);
        while (group != null) {
            groups.add(group);
            group = group.getParentGroupId() == null ? null : getItemByLocalId(group.getParentGroupId());
        }
        return groups;
    }
}
