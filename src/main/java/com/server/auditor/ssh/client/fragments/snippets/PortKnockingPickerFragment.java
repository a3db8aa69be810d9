/*
 * Hosts the target picker and the run button bar for a port knocking item. onViewCreated builds a
 * PortKnockingTargetFragment as a child and hands it three things: this fragment as its action
 * mode listener, the knocking item, and the run button from a separately inflated executor layout.
 * The button bar is added when the child's action mode starts and removed when it ends.
 * setKnockingItem must be called before the view is created, because the item is passed to the
 * child only once, in onViewCreated.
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
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;
import com.server.auditor.ssh.client.models.PortKnockingItem;

public class PortKnockingPickerFragment extends Fragment implements SelectionActionListener, ActionModeListener {

    private ViewGroup container;
    private ViewGroup executorView;
    private PortKnockingItem knockingItem;

    @Override
    public void onActionModeStart() {
        View bottomContainer = container.findViewById(R.id.bottom_snippet_container);
        if (bottomContainer == null) {
            // Shows the container, which onActionModeEnd hides again, and attaches the run button
            // bar.
            container.setVisibility(View.VISIBLE);
            container.addView(executorView);
        }
    }

    public void setKnockingItem(PortKnockingItem knockingItem) {
        this.knockingItem = knockingItem;
    }

    @Override
    public void onActionModeEnd() {
        // Clearing the container leaves it with no children, so it is then hidden with GONE until
        // the next action mode start.
        container.removeAllViews();
        if (container.getChildCount() > 0) {
            container.removeView(executorView);
        }
        if (container.getChildCount() == 0) {
            container.setVisibility(View.GONE);
        }
    }

    @Override
    public int getTitleResId() { return R.string.choose_destination; }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.port_knocking_picker, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        container = (ViewGroup) view.findViewById(R.id.port_knocking_action_container);
        executorView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.button_port_knocking_executor_layout, container, false);
        PortKnockingTargetFragment fragment = new PortKnockingTargetFragment();
        fragment.setSnippetContainer(this);
        fragment.setKnockingItem(knockingItem);
        Button button = (Button) executorView.findViewById(R.id.run_port_knocking);
        fragment.setRunButton(button);
        getChildFragmentManager().beginTransaction()
                .add(R.id.port_knocking_host_picker_container, fragment)
                .commit();
    }

}
