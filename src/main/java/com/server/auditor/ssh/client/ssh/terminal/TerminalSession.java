/*
 * Shows one terminal session as a Fragment page, keyed by an int id kept in its arguments bundle
 * so the id is still there when Android recreates the fragment. Every lookup of the session, its
 * settings and its connection goes through the SessionManager singleton with that id. onCreateView
 * builds a new TerminalView on each call and wires it up only when both the session and its
 * settings exist; otherwise the page shows an empty view that can still take focus.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.config.TerminalSettings;
import com.valmenex.terminal.view.TerminalView;

/**
 * The page of one open session in the terminal screen: the terminal view showing the session that
 * the session manager holds under the page's id.
 */
public class TerminalSession extends Fragment {

    private static final String SESSION_ID = "session_id";

    private TerminalView terminalView;

    public static TerminalSession newInstance(int sessionId) {
        TerminalSession fragment = new TerminalSession();
        Bundle args = new Bundle();
        args.putInt(SESSION_ID, sessionId);
        fragment.setArguments(args);
        return fragment;
    }

    /** The session id, or -1 for a page without a session. */
    public int getSessionId() {
        // Both a missing bundle and a bundle without the key give -1.
        return getArguments() == null ? -1 : getArguments().getInt(SESSION_ID, -1);
    }

    public int getConnectionId() {
        // The connection id is the same number as the session id.
        return getSessionId();
    }

    public ActiveConnection getConnection() {
        return SessionManager.getInstance().getActiveConnection(getSessionId());
    }

    public TerminalView getTerminalView() {
        return terminalView;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The field is replaced on every call, so getTerminalView returns null until the first
        // call and afterwards the newest view.
        terminalView = new TerminalView(getActivity());
        com.valmenex.terminal.session.TerminalSession session = SessionManager.getInstance().getSession(getSessionId());
        TerminalSettings settings = SessionManager.getInstance().getTerminalSettings(getSessionId());
        if (session != null && settings != null) {
            terminalView.setDensityScreen(getResources().getDisplayMetrics().density);
            terminalView.setTerminalSettings(settings.getStyle());
            terminalView.setTerminalSession(session);
            // Shown here: the view's size and redraws reach the session.
            terminalView.setAttachedView(true);
        }
        terminalView.setFocusable(true);
        terminalView.setClickable(true);
        terminalView.setFocusableInTouchMode(true);
        return terminalView;
    }
}
