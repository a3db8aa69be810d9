/*
 * Forwards a tap on a color scheme in the dialog grid to TabController.onSchemeItemClicked. It
 * passes along the adapter, connection, session, view and reset button captured when the dialog
 * was shown. The click's position indexes the shared list of scheme names.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ssh.terminal.ColorSchemeAdapter;

final class SchemeItemClickListener implements AdapterView.OnItemClickListener
{
    private final ColorSchemeAdapter colorAdapter;
    private final TerminalSession session;
    private final Connection connection;
    private final TerminalView terminalView;
    private final Button resetButton;
    /**
     * Scheme name that was selected when the dialog opened; the handler enables the reset button
     * only while the tapped scheme differs from it.
     */
    private final String colorTheme;

    SchemeItemClickListener(ColorSchemeAdapter adapter, Connection connection,
                            TerminalSession session, TerminalView terminalView,
                            Button resetButton, String theme)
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        TabController.onSchemeItemClicked(colorAdapter, connection, session, terminalView, resetButton, colorTheme,
                parent, view, position, id);
    }
}
