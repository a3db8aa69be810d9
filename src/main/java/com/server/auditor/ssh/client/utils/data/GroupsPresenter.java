/*
 * Moves hosts and groups into another group through a chooser dialog. move builds two parallel
 * lists of targets and titles from the groups that are not deleted, leaving out any choice that
 * would put a group inside itself. The picked index then drives moveInto, which rewrites the
 * parent column of each row and flags the row as changed. Only after every row is written does it
 * start a full sync and call the callback with null.
 */
package com.server.auditor.ssh.client.utils.data;

import android.content.ContentValues;
import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.SyncableDBModel;
import com.server.auditor.ssh.client.fragments.hostlist.HostActionHandler;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Moves hosts and groups into another group, asking which first: the top level or any group other
 * than the one they are in, the moved groups and the groups inside them. The rows are marked for
 * sync, a sync starts and the caller reloads.
 */
public class GroupsPresenter {
    private final Context context;
    private final HostActionHandler.ResultCallback callback;
    private final SyncServiceHelper syncServiceHelper;
    /**
     * Taken once at construction; moveInto uses this adapter for group edits and fetches the hosts
     * adapter per row.
     */
    private final GroupDBAdapter groupDBAdapter = AppComponent.getInstance().getGroupDBAdapter();

    public GroupsPresenter(Context context, HostActionHandler.ResultCallback callback, SyncServiceHelper syncServiceHelper) {
        this.context = context;
        this.callback = callback;
        this.syncServiceHelper = syncServiceHelper;
    }

    /**
     * Moves groups only; the empty host list makes moveInto's host loop do nothing.
     */
    public void moveGroups(List<GroupDBModel> groups, Long currentId) {
        move(Collections.<Host>emptyList(), groups, currentId);
    }

    public void move(final List<Host> hosts, final List<GroupDBModel> groups, Long currentId) {
        // Database ids of the groups being moved, used to exclude them and everything below them
        // as targets.
        Set<Long> moved = new HashSet<>();
        for (GroupDBModel group : groups) {
            moved.add(group.getIdInDatabase());
        }
        final List<GroupDBModel> targets = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        // The null target stands for the top level. It is offered only when the items sit inside a
        // group (currentId not null), and it always comes first when present.
        if (currentId != null) {
            targets.add(null);
            titles.add(context.getString(R.string.top_level));
        }
        for (GroupDBModel group : groupDBAdapter.getItemListWhichNotDeleted()) {
            // When currentId is null, equals is always false, so no group is excluded for being
            // the current one. Example: moving group A (id 1) that contains B (id 2) leaves both
            // out of the list.
            if (!Long.valueOf(group.getIdInDatabase()).equals(currentId) && !isInside(group, moved)) {
                targets.add(group);
                titles.add(group.getTitle());
            }
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.move_to_group)
                .setItems(titles.toArray(new String[0]), (dialog, which) -> moveInto(hosts, groups, targets.get(which)))
                .show();
    }

    /**
     * True when the group or any group above it is in the set. The group itself counts, so a moved
     * group is never its own target.
     */
    private boolean isInside(GroupDBModel group, Set<Long> groupIds) {
        for (GroupDBModel parent : groupDBAdapter.getGroupWithParents(group.getIdInDatabase())) {
            if (groupIds.contains(parent.getIdInDatabase())) {
                return true;
            }
        }
        return false;
    }

    private void moveInto(List<Host> hosts, List<GroupDBModel> groups, GroupDBModel target) {
        // A null target writes NULL into the column, which moves the rows to the top level.
        Long targetId = target == null ? null : target.getIdInDatabase();
        for (Host host : hosts) {
            // Hosts are edited by host.getId(), groups by their database id.
            AppComponent.getInstance().getHostsDBAdapter().editByLocalId(host.getId(), changed("group_id", targetId));
        }
        for (GroupDBModel group : groups) {
            groupDBAdapter.editByLocalId(group.getIdInDatabase(), changed("parent_group_id", targetId));
        }
        // The sync starts only after all edits, so it uploads every changed row in one pass.
        syncServiceHelper.startFullSync();
        callback.onResult(null);
    }

    /**
     * Every edit also sets status to STATUS_CHANGED so the sync picks the row up.
     */
    private static ContentValues changed(String column, Long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        values.put("status", SyncableDBModel.STATUS_CHANGED);
        return values;
    }
}
