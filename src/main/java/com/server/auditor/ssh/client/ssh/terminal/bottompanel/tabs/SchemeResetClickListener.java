/*
 * Handles the reset button of the color scheme dialog by passing the captured state to
 * TabController.onSchemeReset. That method restores the scheme selected when the dialog opened and
 * disables the button again. Because this listener is set directly on the button rather than
 * through the dialog builder, pressing it leaves the dialog open.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs;

import android.view.View;
import android.widget.Button;

import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ssh.terminal.ColorSchemeAdapter;

final class SchemeResetClickListener implements View.OnClickListener
{
    private final ColorSchemeAdapter colorAdapter;
    private final TerminalSession session;
    private final Connection connection;
    private final TerminalView terminalView;
    private final Button resetButton;
    private final String colorTheme;

    SchemeResetClickListener(ColorSchemeAdapter adapter, String theme, Connection connection,
                             TerminalSession session, TerminalView terminalView, Button resetButton)
    {
        super();
        this.colorAdapter = adapter;
        this.colorTheme = theme;
        this.connection = connection;
        this.session = session;
        this.terminalView = terminalView;
        this.resetButton = resetButton;
    }

    @Override
    public void onClick(View v)
    {
        TabController.onSchemeReset(colorAdapter, colorTheme, connection, session, terminalView, resetButton, v);
    }
}
