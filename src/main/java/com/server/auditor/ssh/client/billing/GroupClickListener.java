/*
 * Hands group clicks in the features list to the purchase dialog, which expands or collapses the
 * group with animation and returns true, so the list does not also run its own toggle for that
 * click.
 */
package com.server.auditor.ssh.client.billing;

import android.view.View;
import android.widget.ExpandableListView;

import com.idunnololz.widgets.AnimatedExpandableListView;

final class GroupClickListener implements ExpandableListView.OnGroupClickListener {
    private final PurchaseDialogFragment dialog;
    private final AnimatedExpandableListView listView;

    GroupClickListener(PurchaseDialogFragment dialog, AnimatedExpandableListView listView) {
        this.dialog = dialog;

        this.listView = listView;
    }
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return dialog.toggleGroup(listView, parent, v, groupPosition, id);
    }
}
