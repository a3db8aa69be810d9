package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;

/**
 * Username and password rows. The identity set last keeps its key, id and visibility in
 * getIdentity; an inherited identity shows its username as the hint.
 */
public class IdentityEditorLayout extends LinearLayout {

    private final MaterialEditText usernameEdit;
    private final MaterialEditText passwordEdit;
    private Identity identity;

    public IdentityEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.identity_editor_item_layout, this);
        usernameEdit = (MaterialEditText) findViewById(R.id.username_edit_text);
        passwordEdit = (MaterialEditText) findViewById(R.id.password_edit_text);
    }

    /** The fragment manager is not needed by these rows; the inherited identity, when given, is the hint. */
    public void init(FragmentManager fragmentManager, Identity inherited) {
        usernameEdit.setHint(inherited == null || TextUtils.isEmpty(inherited.getUsername())
                ? getContext().getString(R.string.username) : inherited.getUsername());
    }

    public void setEditMode(boolean editMode) {
        usernameEdit.setEnabled(editMode);
        passwordEdit.setEnabled(editMode);
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
        usernameEdit.setText(identity == null ? null : identity.getUsername());
        passwordEdit.setText(identity == null ? null : identity.getPassword());
    }

    public Identity getIdentity() {
        Identity typed = new Identity(getUsername(), getPassword(), identity == null ? null : identity.getSshKey(),
                identity != null && identity.isVisible());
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
        return usernameEdit.getText().toString().trim();
    }

    public String getPassword() {
        return passwordEdit.getText().toString();
    }
}
