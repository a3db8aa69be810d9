/*
 * Handles the OK button of the rename dialog by passing the title field, the tab's connection and
 * the dialog to TabController.onRenameConfirmed. The field's text is read only at click time, so
 * it includes every edit made up to then.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs;

import android.content.DialogInterface;
import android.widget.EditText;

import com.server.auditor.ssh.client.models.connections.Connection;

final class RenameClickListener implements DialogInterface.OnClickListener
{
    private final EditText aliasInput;
    private final Connection connection;
    private final TabController controller;

    RenameClickListener(TabController controller, EditText aliasInput, Connection connection)
    {
        this.controller = controller;
        this.aliasInput = aliasInput;
        this.connection = connection;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        controller.onRenameConfirmed(aliasInput, connection, dialog, which);
    }
}
