/*
 * A multi-select host list that keeps only SSH-capable hosts. It runs on BaseHostsFragment's
 * items, adapter and action mode. The caller must set existingHosts, the hosts callback, the
 * action mode listener and the targets button before use, because the code dereferences them
 * without checks. onResume pre-selects the existing links. Clicks toggle rows inside the action
 * mode. The targets button turns the selected hosts and groups into SnippetHostDBModel links,
 * reusing the existing ones, and hands the list to hostsCallback.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.fragments.hostlist.AnimationCallback;
import com.server.auditor.ssh.client.fragments.hostlist.BaseHostsFragment;
import com.server.auditor.ssh.client.fragments.hostlist.HostsGroupsAdapter;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SnippetHostsFragment extends BaseHostsFragment {
	
	private Button defaultTargetsButton;
	private ActionModeListener actionModeListener;
	/**
	 * The links the snippet already has. They are pre-selected on resume and reused as they are
	 * when saving.
	 */
	private List<SnippetHostDBModel> existingHosts;
	private SnippetItem snippet;
	private SnippetEditFragment.HostsCallback hostsCallback;
	
	private void saveHosts(View v) {
		List<Long> selectedHosts = new ArrayList<>();
		
		// Selected positions index into items, so they have to be read before the action mode
		// ends.
		for (Integer id : adapter.getSelectedItems()) {
			HostsGroupsAdapter.ListItem item = items.get(id);
			// type 0 is a host, anything else a group
			if (item.getType() == 0) {
				selectedHosts.add(item.host.getId());
			} else {
				// A selected group adds every host in it, looked up by the group's database id.
				List<HostDBModel> hosts = AppComponent.getInstance().getHostsDBAdapter().
						getItemsListByGroupId(item.group.getIdInDatabase());
				
				for (HostDBModel hostDBModel : hosts) {
					selectedHosts.add(hostDBModel.getIdInDatabase());
				}
			}
		}
		
		// Ends the selection before handing the result back, because the callback pops this
		// fragment off the back stack.
		if (actionModeHelper.isActionModeStarted()) {
			actionModeHelper.getActionMode().finish();
		}
		
		List<Long> hostsToRemove = new ArrayList<>();
		List<SnippetHostDBModel> finalResult = new ArrayList<>();
		// Existing links whose host is still selected are kept as the same objects, so the
		// editor's set difference sees them as unchanged.
		for (SnippetHostDBModel snippetHostDBModel : existingHosts) {
			if (selectedHosts.contains(snippetHostDBModel.getHostId())) {
				hostsToRemove.add(snippetHostDBModel.getHostId());
				finalResult.add(snippetHostDBModel);
			}
		}
		
		selectedHosts.removeAll(hostsToRemove);
		
		// Each remaining host id gets a new link built from 0L and that id. The snippet id is set
		// only when a snippet is known.
		for (Long id : selectedHosts) {
			SnippetHostDBModel snippetHostDBModel = new SnippetHostDBModel(0L, id);
			if (snippet != null) {
				snippetHostDBModel.setSnippetId(snippet.getId());
			}
			finalResult.add(snippetHostDBModel);
		}
		
		hostsCallback.onHostsSelected(finalResult);
	}
	
	public void setDefaultTargetsButton(Button defaultTargetsButton) {
		this.defaultTargetsButton = defaultTargetsButton;
		this.defaultTargetsButton.setOnClickListener(new SnippetHostsClickListener(this));
	}
	
	public void setHostsCallback(SnippetEditFragment.HostsCallback hostsCallback) {
		this.hostsCallback = hostsCallback;
	}
	
	public void setActionModeListener(ActionModeListener actionModeListener) {
		this.actionModeListener = actionModeListener;
	}
	
	public void setSnippet(SnippetItem snippet) {
		this.snippet = snippet;
	}
	
	final void onSaveClick(View v) {
		saveHosts(v);
	}
	
	@Override
	protected List<Host> getHosts() {
		List<Host> result = super.getHosts();
		Iterator<Host> it = result.iterator();
		
		// keep only SSH hosts that do not use Mosh
		while (it.hasNext()) {
			Host host = it.next();
			// Hosts typed ssh or none are kept, but only if they have SSH properties and do not
			// use Mosh; every other host is dropped.
			if (!host.getType().equals(com.server.auditor.ssh.client.models.connections.ConnectionType.ssh)
					&& !host.getType().equals(com.server.auditor.ssh.client.models.connections.ConnectionType.none)
					|| host.getSshProperties() == null || host.getSshProperties().isUseMosh()) {
				it.remove();
			}
		}
		
		return result;
	}
	
	@Override
	public int getMenuRes() {
		return R.menu.grid_menu;
	}

	@Override
	public void refreshList() {
		super.refreshList();
		// Turns off the main screen's add menu while this picker is shown.
		if(getFloatingButton() != null) {
			getFloatingButton().hideMenuButton(false);
		}
	}

	/**
	 * The caller must have started the action mode. Deselecting the last row finishes it; any
	 * other change invalidates it so that onPrepareActionMode redraws the count and the button
	 * text.
	 */
	private void toggleItemAndUpdate(int position, AnimationCallback callback) {
		adapter.toggleSelection(position);
		callback.animate(adapter.isSelected(position), adapter.getDelay());
		if (adapter.getSelectedItemCount() == 0) {
			actionModeHelper.getActionMode().finish();
		} else {
			actionModeHelper.getActionMode().invalidate();
		}
	}
	
	@Override
	public void onClick(int position, AnimationCallback callback) {
		HostsGroupsAdapter.ListItem item = items.get(position);
		// type 1 is a group
		if (item.getType() == 1) {
			if (!actionModeHelper.isActionModeStarted()) {
				openGroup(item.group != null ? Long.valueOf(item.group.getIdInDatabase()) : null);
			} else {
				toggleItemAndUpdate(position, callback);
			}
		} else {
			if (!actionModeHelper.isActionModeStarted()) {
				actionModeHelper.startActionMode(((AppCompatActivity) getActivity()), this);
			}
			toggleItemAndUpdate(position, callback);
		}
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		getActivity().findViewById(R.id.tabLayout).setBackgroundResource(R.drawable.tab_layout_background);
		actionModeListener.onActionModeStart();
		return super.onCreateActionMode(mode, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		int paddingLeftRight = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
		int paddingTop = (int) getResources().getDimension(R.dimen.recycler_padding_top);
		int paddingBottom = (int) getResources().getDimension(R.dimen.recycler_padding_top);
		// paddingTop and paddingBottom read the same dimension, so the top and bottom padding end
		// up equal.
		recyclerView.setPadding(paddingLeftRight, paddingBottom, paddingLeftRight, paddingTop);
		adapter.setCompactMode(true);
		return view;
	}
	
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		super.onDestroyActionMode(mode);
		actionModeListener.onActionModeEnd();
	}
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		List<Integer> selectedPositions = adapter.getSelectedItems();
		
		int count = selectedPositions.size();
		
		// For example, three selections give "3" followed by the selected string and the plural
		// button text. Zero or one selection gives the singular.
		mode.setTitle(Integer.toString(count) + getString(R.string.selected));
		
		if (count > 1) {
			defaultTargetsButton.setText("set as default targets");
		} else {
			defaultTargetsButton.setText("set as default target");
		}
		
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs only when nothing is selected, because toggleSelection on a row that is already
		// selected would clear it on a second resume.
		if (adapter.getSelectedItemCount() == 0) {
			for (SnippetHostDBModel snippetHostDBModel : existingHosts) {
				selectExistingHost(snippetHostDBModel);
			}
			
			// The action mode opens whenever there are existing links, even if none of them
			// matched a visible row.
			if (existingHosts.size() > 0) {
				if (!actionModeHelper.isActionModeStarted()) {
					actionModeHelper.startActionMode(((AppCompatActivity) getActivity()), this);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void selectExistingHost(SnippetHostDBModel snippetHost) {
		for (int i = 0; i < items.size(); i++) {
			HostsGroupsAdapter.ListItem item = items.get(i);
			
			// Only host rows can match. The scan stops at the first row with the link's host id
			// and toggles it.
			if (item.getType() == 0 && item.host.getId() == snippetHost.getHostId()) {
				adapter.toggleSelection(i);
				break;
			}
		}
	}
	
	public void setExistingHosts(List<SnippetHostDBModel> existingHosts) {
		this.existingHosts = existingHosts;
	}
}
