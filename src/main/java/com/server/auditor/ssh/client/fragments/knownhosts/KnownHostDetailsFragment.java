/*
 * Builds one selectable text view from a KnownHost passed in the arguments bundle. newInstance
 * must be used so the parcelable is present when onCreateView reads it. The fingerprint is not
 * stored; it is recomputed with JSch from the Base64 key each time the view is created.
 */
package com.server.auditor.ssh.client.fragments.knownhosts;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.KnownHost;

/**
 * One accepted host key: its host, type, fingerprint (as the host-key question showed it) and the
 * key itself.
 */
public class KnownHostDetailsFragment extends Fragment {

    private static final String ARG_KNOWN_HOST = "known_host";

    public static KnownHostDetailsFragment newInstance(KnownHost knownHost) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_KNOWN_HOST, knownHost);
        KnownHostDetailsFragment fragment = new KnownHostDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Depends on the arguments newInstance sets; a fragment created any other way has no known
        // host to read here.
        KnownHost knownHost = getArguments().getParcelable(ARG_KNOWN_HOST);
        String fingerprint;
        try {
            fingerprint = new HostKey(knownHost.getHost(), Base64.decode(knownHost.getKey(), Base64.DEFAULT))
                    .getFingerPrint(new JSch());
        } catch (JSchException e) {
            // A key that JSch cannot parse still opens the screen, with the exception message
            // shown where the fingerprint would be.
            fingerprint = e.getMessage();
        }
        TextView details = new TextView(getActivity());
        // Selectable so the user can copy the fingerprint or the key text.
        details.setTextIsSelectable(true);
        details.setText(getString(R.string.known_host_details, knownHost.getHost(), knownHost.getKeyType(),
                fingerprint, knownHost.getKey()));
        return details;
    }
}
