/*
 * Binds a single checkbox to the mosh flag of an SshProperties object. setConfig shows the stored
 * value, and every later change to the check is written straight back into that object.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.properties.SshProperties;

/**
 * The "use mosh" row; each change is written into the SSH settings.
 */
public class MoshEditorLayout extends LinearLayout {

    private final CheckBox moshCheckBox;
    private SshProperties config;

    public MoshEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.mosh_editor_item_layout, this);
        moshCheckBox = (CheckBox) findViewById(R.id.checkbox_use_mosh);
        moshCheckBox.setOnCheckedChangeListener(new MoshCheckedChangeListener(this));
    }

    public void setConfig(SshProperties config) {
        // Assigned before setChecked, so a listener call fired by the check writes into this
        // object.
        this.config = config;
        moshCheckBox.setChecked(config.isUseMosh());
    }

    final void onMoshCheckedChanged(CompoundButton button, boolean checked) {
        // Changes made before setConfig are not recorded anywhere.
        if (config != null) {
            config.setUseMosh(checked);
        }
    }
}
