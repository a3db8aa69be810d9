/*
 * Stateless dialog button handler that dismisses its dialog through TabController.dismiss; one
 * shared instance serves every dialog that uses it.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener
{
    static final DialogInterface.OnClickListener dismissListener = new DismissClickListener();

    private DismissClickListener()
    {
        super();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        TabController.dismiss(dialog, which);
    }
}
