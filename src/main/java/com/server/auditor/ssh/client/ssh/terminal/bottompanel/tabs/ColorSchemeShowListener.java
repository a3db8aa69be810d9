/*
 * Captures everything the color scheme dialog needs and, once the dialog is shown, hands it to
 * TabController.onSchemeDialogShown together with the dialog. Waiting for the show event matters
 * because an AlertDialog's buttons, including the reset button wired there, can only be fetched
 * after show.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs;

import android.content.DialogInterface;
import android.widget.GridView;

import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ssh.terminal.ColorSchemeAdapter;

final class ColorSchemeShowListener implements DialogInterface.OnShowListener
{
    private final ColorSchemeAdapter colorAdapter;
    private final TerminalSession session;
    private final Connection connection;
    private final TerminalView terminalView;
    /**
     * Scheme name that was selected when the dialog opened; reset returns to it.
     */
    private final String colorTheme;
    private final GridView gridView;

    ColorSchemeShowListener(ColorSchemeAdapter adapter, String theme, Connection connection,
                            TerminalSession session, TerminalView terminalView, GridView gridView)
    {
        super();
        this.colorAdapter = adapter;
        this.colorTheme = theme;
        this.connection = connection;
        this.session = session;
        this.terminalView = terminalView;
        this.gridView = gridView;
    }

    @Override
    public void onShow(DialogInterface dialog)
    {
        TabController.onSchemeDialogShown(colorAdapter, colorTheme, connection, session, terminalView, gridView, dialog);
    }
}
