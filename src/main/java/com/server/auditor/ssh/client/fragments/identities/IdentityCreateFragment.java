/*
 * An editor for creating or editing an identity: a title, plus a username, password and optional
 * SSH key from IdentityEditorLayout. Calling setEditedIdentity before the view is built puts it
 * into edit mode. Save is offered once a username exists. save validates the form, builds an
 * IdentityDBModel, and checks it against stored items that are not deleted. If a duplicate is
 * found, saving waits for the duplicate dialog's confirm; otherwise it saves at once. Saving sends
 * a put when editing or a post when creating, pops the editor and starts a full sync.
 */
package com.server.auditor.ssh.client.fragments.identities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;
import com.server.auditor.ssh.client.fragments.hostedit.EditorMenuFragment;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.utils.dialogs.ConfirmDialogHelper;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;

public class IdentityCreateFragment extends EditorMenuFragment implements SelectionActionListener {

    /**
     * Starts as an empty Identity, so a new entry fills the form from blanks.
     */
    private Identity identity = new Identity();
    private IdentityEditorLayout editorLayout;
    private EditText titleEdit;
    /**
     * Stays -1 for a new identity; any value above 0 marks edit mode for the title, the save call
     * and buildModel.
     */
    private long identityId = -1;

    /**
     * Must be called before onCreateView, which copies this identity into the form.
     */
    public void setEditedIdentity(long idInDatabase, Identity identity) {
        identityId = idInDatabase;
        this.identity = identity;
    }

    /**
     * Needs titleEdit, so it only works once onCreateView has run.
     */
    public void setTitle(String title) {
        identity.setTitle(title);
        titleEdit.setText(title);
    }

    @Override
    public boolean isSaveEnabled() {
        // Save is enabled by username alone; the full check runs in save.
        return !editorLayout.isUsernameEmpty();
    }

    @Override
    public void onViewReady() {
        // Each username edit invalidates the options menu, so isSaveEnabled is checked again and
        // the Save item follows the field.
        editorLayout.getUsernameEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    @Override
    public int getTitleResId() {
        return identityId > 0 ? R.string.edit_ssh_identity : R.string.create_new_identity;
    }

    @Override
    protected void save() {
        if (editorLayout.isValid()) {
            IdentityDBModel model = buildModel();

            // confirmDuplicate returns true when it has shown the dialog, so the save is then left
            // to the dialog's confirm listener.
            if (!confirmDuplicate(model, createSaveListener(model))) {
                saveIdentity(model);
            }

            // The saved event is posted right after the check, including when the save is still
            // waiting on the dialog.
            EventBus.getInstance().post(new IdentitySavedEvent(model.convertToIdentity()));
        }
    }

    @NonNull
    private DialogInterface.OnClickListener createSaveListener(final IdentityDBModel model) {
        return new IdentitySaveClickListener(this, model);
    }

    /**
     * The dialog and button index are not used; confirming always saves the model built before the
     * dialog opened.
     */
    final void onSaveConfirmed(IdentityDBModel model, DialogInterface dialog, int which) { saveIdentity(model); }

    private boolean confirmDuplicate(IdentityDBModel model, DialogInterface.OnClickListener onSaveListener) {
        boolean duplicate = AppComponent.getInstance().getIdentityDBAdapter().checkOnRepeatInNotDeletedItems(model);
        if (duplicate) {
            ConfirmDialogHelper.showDuplicateDialog(getActivity(), onSaveListener);
        }
        return duplicate;
    }

    /**
     * Editing sends a put and creating sends a post; then the editor is popped and a full sync
     * starts.
     */
    private void saveIdentity(IdentityDBModel model) {
        if (identityId > 0) {
            AppComponent.getInstance().getIdentityApiAdapter().putItem(model);
        } else {
            AppComponent.getInstance().getIdentityApiAdapter().postItem(model);
        }
        getFragmentManager().popBackStack();
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
    }

    public String getTitleText() {
        return titleEdit.getText().toString();
    }

    /**
     * Builds the model from the form and sets the SSH key id only when a key is chosen. In edit
     * mode it copies the server id and updated-at time from the stored row and reuses the local
     * id, so the update targets the same record. It also hides the soft keyboard and marks the
     * model visible.
     */
    public IdentityDBModel buildModel() {
        IdentityDBModel model = new IdentityDBModel(editorLayout.getUsername(),
                editorLayout.getPassword(),
                getTitleText(),
                false);
        if (editorLayout.getIdentity().getSshKey() != null) {
            model.setSshKeyId(editorLayout.getIdentity().getSshKey().getIdInDatabase());
        }
        if (identityId > 0) {
            IdentityDBModel oldModel = AppComponent.getInstance().getIdentityDBAdapter().getItemByLocalId(identityId);
            model.setIdOnServer(oldModel.getIdOnServer());
            model.setUpdatedAtTime(oldModel.getUpdatedAtTime());
            model.setIdInDatabase(identityId);
        }
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        model.setVisible(true);
        return model;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.create_identity, container, false);
        titleEdit = (EditText) root.findViewById(R.id.title_edit_text);
        editorLayout = (IdentityEditorLayout) root.findViewById(R.id.identity_editor_layout);
        // The editor layout gets the fragment manager before edit mode is set and the identity is
        // loaded.
        editorLayout.init(getFragmentManager(), null);
        editorLayout.setEditMode(true);
        // identity can be null only if setEditedIdentity was given null.
        if (identity != null) {
            setTitle(identity.getTitle());
            editorLayout.setIdentity(identity);
        }
        // Reports the screen under the resolved title string, the edit or the create one.
        Analytics.getInstance().sendScreenName(getResources().getString(getTitleResId()));
        // The form is wrapped in the base fragment layout before it is returned.
        return wrapWithLayout(root, R.layout.base_fragment_layout);
    }

}
