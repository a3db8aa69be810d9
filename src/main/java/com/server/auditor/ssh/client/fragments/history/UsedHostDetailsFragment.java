/*
 * Builds its view in code from the arguments packed by newInstance: a text line for the entry and
 * a button that answers through the ResultReceiver. The fragment must be created with newInstance,
 * because onCreateView reads both arguments without checking for them.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.utils.TimeUtils;

/**
 * A history entry: the address connected to and when. Its button hands the entry back through the
 * result receiver, for the host's own details.
 */
public class UsedHostDetailsFragment extends Fragment {

    private static final String ARG_HOST = "used_host";
    private static final String ARG_RESULT = "result_receiver";

    public static UsedHostDetailsFragment newInstance(UsedHost host, ResultReceiver resultReceiver) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_HOST, host);
        // The ResultReceiver is Parcelable, so it can travel in the arguments and is restored with
        // them when the fragment is recreated.
        args.putParcelable(ARG_RESULT, resultReceiver);
        UsedHostDetailsFragment fragment = new UsedHostDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UsedHost host = getArguments().getParcelable(ARG_HOST);
        final ResultReceiver resultReceiver = getArguments().getParcelable(ARG_RESULT);
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        TextView details = new TextView(getActivity());
        // The URI is preferred when the entry has one and the host name is shown otherwise. The
        // creation time is parsed as UTC milliseconds and shown relative to now.
        details.setText(getString(R.string.used_host_details, host.getUri() != null ? host.getUri() : host.getHost(),
                TimeUtils.formatRelativeTime(TimeUtils.parseUtcMillis(host.getCreatedAt()))));
        root.addView(details);
        Button open = new Button(getActivity());
        open.setText(R.string.used_host_open_host);
        // Sends result code 0 with a null bundle, so the receiver learns only that the button was
        // pressed.
        open.setOnClickListener(v -> resultReceiver.send(0, null));
        root.addView(open);
        return root;
    }
}
