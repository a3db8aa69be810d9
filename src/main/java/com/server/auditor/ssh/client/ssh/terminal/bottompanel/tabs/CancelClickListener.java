/*
 * Stateless dialog button handler that cancels its dialog through TabController.cancel; a single
 * shared instance serves every dialog that uses it.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{
    static final DialogInterface.OnClickListener cancelListener = new CancelClickListener();

    private CancelClickListener()
    {
        super();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        TabController.cancel(dialog, which);
    }
}
