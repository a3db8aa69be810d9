/*
 * Edits a username, a password and an optional SSH key, and turns them back into an Identity.
 * setIdentity fills the rows and remembers the identity, so getIdentity can keep its id and
 * visibility. The key row opens a dialog listing the non-deleted stored keys, with a "no key"
 * entry first, and holds the choice in sshKey. init only sets the username hint from an inherited
 * identity.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;

import java.util.List;

/**
 * Username, password and SSH key rows. The identity set last keeps its id and visibility in
 * getIdentity; an inherited identity shows its username as the hint. The key row picks one of the
 * stored keys, or none.
 */
public class IdentityEditorLayout extends LinearLayout {

    private final MaterialEditText usernameEdit;
    private final MaterialEditText passwordEdit;
    private final TextView keyText;
    private Identity identity;
    /**
     * The chosen key; null means no key, and only setIdentity or the dialog changes it.
     */
    private SshKeyDBModel sshKey;

    public IdentityEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.identity_editor_item_layout, this);
        usernameEdit = (MaterialEditText) findViewById(R.id.username_edit_text);
        passwordEdit = (MaterialEditText) findViewById(R.id.password_edit_text);
        keyText = (TextView) findViewById(R.id.identity_key_text);
        keyText.setOnClickListener(v -> chooseKey());
        showKey(null);
    }

    private void chooseKey() {
        // Read afresh each time the dialog opens, so keys added in the meantime appear.
        final List<SshKeyDBModel> keys = AppComponent.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted();
        // There is one more label than keys: label 0 is "no key", so dialog choice 2 maps to
        // keys.get(1).
        CharSequence[] labels = new CharSequence[keys.size() + 1];
        labels[0] = getContext().getString(R.string.identity_no_key);
        for (int i = 0; i < keys.size(); i++) {
            labels[i + 1] = keys.get(i).getLabel();
        }
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.identity_choose_key)
                .setItems(labels, (DialogInterface dialog, int which) -> showKey(which == 0 ? null : keys.get(which - 1)))
                .show();
    }

    private void showKey(SshKeyDBModel key) {
        sshKey = key;
        keyText.setText(key == null ? getContext().getString(R.string.identity_no_key)
                : getContext().getString(R.string.identity_key, key.getLabel()));
    }

    /** The fragment manager is not needed by these rows; the inherited identity, when given, is the hint. */
    public void init(FragmentManager fragmentManager, Identity inherited) {
        // Falls back to the plain username hint when there is no inherited identity or its
        // username is empty.
        usernameEdit.setHint(inherited == null || TextUtils.isEmpty(inherited.getUsername())
                ? getContext().getString(R.string.username) : inherited.getUsername());
    }

    public void setEditMode(boolean editMode) {
        usernameEdit.setEnabled(editMode);
        passwordEdit.setEnabled(editMode);
        keyText.setEnabled(editMode);
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
        // A null identity empties both fields and resets the key row to no key.
        usernameEdit.setText(identity == null ? null : identity.getUsername());
        passwordEdit.setText(identity == null ? null : identity.getPassword());
        showKey(identity == null ? null : identity.getSshKey());
    }

    public Identity getIdentity() {
        // Built anew on every call; visibility is false and the id is 0 when no identity was set.
        Identity typed = new Identity(getUsername(), getPassword(), sshKey, identity != null && identity.isVisible());
        typed.setId(identity == null ? 0 : identity.getId());
        return typed;
    }

    public boolean isUsernameEmpty() {
        return TextUtils.isEmpty(getUsername());
    }

    public EditText getUsernameEditText() {
        return usernameEdit;
    }

    /** A username is required; the field says so otherwise. */
    public boolean isValid() {
        return new MaterialEditTextValidator(usernameEdit).validateResource(R.string.required_field, HostnameValidator.instance);
    }

    public String getUsername() {
        // Trimmed here, so isUsernameEmpty treats a username of only spaces as empty.
        return usernameEdit.getText().toString().trim();
    }

    public String getPassword() {
        // Returned exactly as typed, with no trimming.
        return passwordEdit.getText().toString();
    }
}
