/*
 * Edits a new or existing snippet: its title, its script, its close-after-run switch and the hosts
 * it is linked to. onCreate reads the snippet from the arguments and loads its current host links.
 * onCreateView binds the views, and onStart fills them. The hosts row swaps in a picker fragment,
 * whose callback replaces selectedHosts. save() checks the script, then stores the snippet. It
 * then compares the stored host links with selectedHosts, deletes or posts the links that differ,
 * pops back and starts a full sync.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.fragments.hostedit.EditorMenuFragment;
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.synchronization.api.adapters.SnippetHostApiAdapter;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

import java.util.ArrayList;
import java.util.List;

public class SnippetEditFragment extends EditorMenuFragment implements SelectionActionListener {
	/**
	 * Null while creating a new snippet; set from the arguments when editing one. getTitleResId
	 * and save() both branch on this.
	 */
	private SnippetDBModel snippet;
	private EditText titleEdit;
	private MaterialEditText scriptEdit;
	private SwitchCompat closeAfterRun;
	/**
	 * The working set of host links. onCreate seeds it from the database, the picker callback
	 * replaces its contents, and save() compares it with what is stored.
	 */
	private List<SnippetHostDBModel> selectedHosts = new ArrayList<>();
	private ViewGroup hostsPickerLayout;
	private MaterialEditTextValidator validator;
	
	/**
	 * With a null model no arguments are set, so onCreate leaves snippet null and the fragment
	 * opens in create mode.
	 */
	public static SnippetEditFragment newInstance(@Nullable SnippetDBModel model) {
		SnippetEditFragment fragment = new SnippetEditFragment();
		if (model != null) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("bundle_snippet_key", model);
			fragment.setArguments(bundle);
		}
		return fragment;
	}
	
	private void showHostsPicker(View v) {
		PortKnockingHostsFragment portKnockingHostsFragment = new PortKnockingHostsFragment();
		
		if (snippet != null) {
			portKnockingHostsFragment.setSnippet(new SnippetItem(snippet));
		}
		// The picker gets this same list, so it can start from the links that are already chosen.
		portKnockingHostsFragment.setHosts(selectedHosts);

		// Clears the list and refills it in place rather than replacing the field; then returns to
		// this editor, where onStart redraws the hosts text.
		SnippetEditFragment.HostsCallback callback = new SnippetEditFragment.HostsCallback() {
			@Override
			public void onHostsSelected(List<SnippetHostDBModel> hosts) {
				selectedHosts.clear();
				selectedHosts.addAll(hosts);
				getActivity().getSupportFragmentManager().popBackStack();
			}
		};
		portKnockingHostsFragment.setCallback(callback);
		
		// Added to the back stack so that popBackStack() in the callback brings this fragment
		// back.
		getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, portKnockingHostsFragment)
				.addToBackStack(null)
				.commit();
	}
	
	private void refreshViews() {
		if (snippet != null) {
			titleEdit.setText(snippet.getTitle());
			scriptEdit.setText(snippet.getExpression());
			closeAfterRun.setChecked(snippet.getCloseAfterRunDefault());
		}
		
		// Rebuilt from selectedHosts on every call, so the text follows the picker's result. Links
		// whose host id no longer resolves to a host are skipped.
		TextView hostsPickerTextView = (TextView) hostsPickerLayout.findViewById(R.id.default_hosts_picker);
		if (hostsPickerTextView != null) {
			hostsPickerTextView.setText(null);
			StringBuilder stringBuilder = new StringBuilder();
			HostsDBAdapter hostsDBAdapter = AppComponent.getInstance().getHostsDBAdapter();
			for (SnippetHostDBModel hostDBModel : selectedHosts) {
				Host host = hostsDBAdapter.getApplicationModel(hostDBModel.getHostId());
				if (host != null) {
					if (stringBuilder.length() > 0) {
						stringBuilder.append(", ");
					}
					// The alias is preferred and the host field is the fallback. For example, one
					// host with alias "web" and one with no alias and host "box" give "web, box".
					if (!TextUtils.isEmpty(host.getAlias())) {
						stringBuilder.append(host.getAlias());
					} else {
						stringBuilder.append(host.getHost());
					}
				}
			}
			hostsPickerTextView.setText(stringBuilder.toString());
		}
	}
	
	private void initValidator() {
		// Must run after scriptEdit is found in onCreateView, because the validator wraps that
		// view.
		validator = new MaterialEditTextValidator(scriptEdit);
	}
	
	private boolean validate() {
		// Runs a non-empty check on the script text and returns its result. save() does nothing
		// when this is false.
		return validator.validateResource(R.string.required_field, new Validator<String>() {
			@Override
			public boolean isValid(String s) {
				return !TextUtils.isEmpty(s);
			}
		});
	}
	
	private SnippetDBModel buildModel() {
		SnippetDBModel  builtSnippet = new SnippetDBModel(titleEdit.getText().toString(),
				scriptEdit.getText().toString(), closeAfterRun.isChecked());
		
		// A fresh model is built from the views. When editing, it carries over the server id,
		// update time and database id, so that putItem refers to the same stored record.
		if (snippet != null) {
			builtSnippet.setIdOnServer(snippet.getIdOnServer());
			builtSnippet.setUpdatedAtTime(snippet.getUpdatedAtTime());
			builtSnippet.setIdInDatabase(snippet.getIdInDatabase());
		}
		
		return builtSnippet;
	}
	
	@Override
	public boolean isSaveEnabled() {
		// Returns true only while the script is not empty.
		return scriptEdit.getText().length() > 0;
	}
	
	@Override
	public void onViewReady() {
		// Rebuilds the options menu on every script change, so the save action can follow
		// isSaveEnabled as the text moves between empty and non-empty.
		scriptEdit.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				getActivity().invalidateOptionsMenu();
			}
		});
	}
	
	final void onHostsPickerClick(View v) {
		showHostsPicker(v);
	}
	
	@Override
	public int getTitleResId() {
		return snippet == null ? R.string.snippet_new : R.string.snippet_edit;
	}
	
	@Override
	protected void save() {
		if (validate()) {
			SnippetDBModel builtSnippet = buildModel();
			
			if (snippet == null) {
				// A new snippet only gets its database id from postItem, so each selected link is
				// stamped with that id before the links are compared and posted below.
				long idInDatabase = AppComponent.getInstance().getSnippetApiAdapter().postItem(builtSnippet);
				
				for (SnippetHostDBModel snippetHostDBModel : selectedHosts) {
					snippetHostDBModel.setSnippetId(idInDatabase);
				}
			} else {
				AppComponent.getInstance().getSnippetApiAdapter().putItem(builtSnippet);
			}
			
			SnippetHostApiAdapter snippetHostApiAdapter = AppComponent.getInstance().getSnippetHostApiAdapter();
			
			SnippetItem tempSnippet = new SnippetItem(builtSnippet);
			
			// The query is "snippet_id=<id> and status!=2", which skips stored links whose status
			// is 2.
			List<SnippetHostDBModel> snippetHostsList = AppComponent.getInstance().getSnippetHostDBAdapter().
					getItemList(String.format("%s=%s and %s!=%s", "snippet_id",
							tempSnippet.getId(), "status", 2));
			
			// Set differences rely on SnippetHostDBModel equality. For example, stored {h1, h2}
			// and selected {h2, h3} delete h1, post h3 and leave h2 alone.
			List<SnippetHostDBModel> hostsToRemove = new ArrayList<>();
			hostsToRemove.addAll(snippetHostsList);
			hostsToRemove.removeAll(selectedHosts);
			
			List<SnippetHostDBModel> hostsToAdd = new ArrayList<>();
			hostsToAdd.addAll(selectedHosts);
			hostsToAdd.removeAll(snippetHostsList);
			
			for (SnippetHostDBModel snippetHostDBModel : hostsToRemove) {
				snippetHostApiAdapter.deleteItem(snippetHostDBModel);
			}
			
			for (SnippetHostDBModel snippetHostDBModel : hostsToAdd) {
				snippetHostApiAdapter.postItem(snippetHostDBModel);
			}
			
			// Returns to the previous screen, then starts a sync and posts an update event that
			// carries the saved snippet.
			getActivity().getSupportFragmentManager().popBackStack();
			AppComponent.getInstance().getSyncServiceHelper().startFullSync();
			EventBus.getInstance().post(new PortKnockingUpdateEvent(new SnippetItem(builtSnippet)));
		}
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getArguments() != null) {
			//edit
			snippet = getArguments().getParcelable("bundle_snippet_key");
			
			// Host links are loaded only for a snippet that has a positive database id. Otherwise
			// selectedHosts starts empty.
			if (snippet != null && snippet.getIdInDatabase() > 0) {
				SnippetItem tempSnippet = new SnippetItem(snippet);
				List<SnippetHostDBModel> snippetHostsList = AppComponent.getInstance().getSnippetHostDBAdapter().
						getItemList(String.format("%s=%s and %s!=%s", "snippet_id",
								tempSnippet.getId(), "status", 2));
				selectedHosts.addAll(snippetHostsList);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Analytics.getInstance().sendScreenName(getResources().getString(getTitleResId()));
		View view = inflater.inflate(R.layout.snippet_edit_fragment, container, false);
		
		titleEdit = (EditText) view.findViewById(R.id.editForTitleOfSnippet);

		scriptEdit = (MaterialEditText) view.findViewById(R.id.editForSnippetScript);

		closeAfterRun = (SwitchCompat) view.findViewById(R.id.close_after_run_default);
		hostsPickerLayout = (ViewGroup) view.findViewById(R.id.default_hosts_picker_layout);
		hostsPickerLayout.setOnClickListener(new SnippetEditClickListener(this));
		initValidator();
		
		return wrapWithLayout(view, R.layout.base_fragment_layout);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, including the return from the host picker. It refills the fields
		// from snippet and redraws the hosts text from selectedHosts.
		refreshViews();
	}
	
	/**
	 * Passes the picker's final list of host links back to the editor.
	 */
	public interface HostsCallback {
		void onHostsSelected(List<SnippetHostDBModel> hosts);
	}
}
