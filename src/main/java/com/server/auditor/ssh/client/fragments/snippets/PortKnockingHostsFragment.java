/*
 * Wraps the snippet hosts picker as a child fragment and shows a button panel while the picker's
 * action mode runs. The snippet, existing hosts and callback are read only in onViewCreated, where
 * they are handed to a new SnippetHostsFragment, so the setters must be called before the view is
 * created. The child reports action mode start and end back to this fragment as its
 * ActionModeListener. That adds the inflated button container to the hide container or empties it.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.List;

public class PortKnockingHostsFragment  extends Fragment implements SelectionActionListener, ActionModeListener {

    private SnippetItem snippet;
    private List<SnippetHostDBModel> hosts;
    private SnippetEditFragment.HostsCallback callback;
    private ViewGroup hideContainer;
    private ViewGroup buttonContainer;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.snippet_default_hosts_picker,container, false);
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hideContainer = (ViewGroup) view.findViewById(R.id.port_knocking_action_container);
        // Inflated detached from the container and added only when action mode starts; the run
        // button inside it exists from here on, ready for the child.
        buttonContainer = (ViewGroup) LayoutInflater.from(getContext()).inflate(
                R.layout.button_set_default_hosts_layout,
                hideContainer, false);

        SnippetHostsFragment fragment = new SnippetHostsFragment();
        fragment.setExistingHosts(hosts);
        if (snippet != null)
            fragment.setSnippet(snippet);
        fragment.setActionModeListener(this);
        fragment.setHostsCallback(callback);
        fragment.setDefaultTargetsButton((Button) buttonContainer.findViewById(R.id.run_port_knocking));
        getChildFragmentManager().beginTransaction().
                add(R.id.port_knocking_host_picker_container, fragment).commit();
    }

    public void setCallback(SnippetEditFragment.HostsCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getTitleResId() {
        return R.string.choose_target;
    }

    @Override
    public void onActionModeStart() {
        // Skips the add when a view with the bottom_snippet_container id is already inside, since
        // addView throws for a view that already has a parent.
        if (hideContainer.findViewById(R.id.bottom_snippet_container) == null)
            hideContainer.addView(buttonContainer);
    }

    @Override
    public void onActionModeEnd() {
        // Empties the container of every child, the button panel included, so the next start can
        // add the panel again.
        hideContainer.removeAllViews();
        if (hideContainer.getChildCount() > 0)
            hideContainer.removeView(buttonContainer);
    }

    public void setSnippet(SnippetItem snippet) {
        this.snippet = snippet;
    }

    public void setHosts(List<SnippetHostDBModel> hosts) {
        this.hosts = hosts;
    }
}
