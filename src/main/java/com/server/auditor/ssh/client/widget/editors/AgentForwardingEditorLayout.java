/*
 * Binds a single agent-forwarding checkbox to an SshProperties object in both directions.
 * setConfig stores the properties and copies their flag onto the checkbox. updateConfig writes the
 * current checkbox state back. Nothing is written while the user toggles, so a change reaches the
 * properties only when updateConfig is called, and that must come after setConfig.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.properties.SshProperties;

public class AgentForwardingEditorLayout extends ConstraintLayout {

    private Context    context;
    private CheckBox   agentForwardingCheckBox;
    private SshProperties config;

    public AgentForwardingEditorLayout(Context context) {
        super(context);
        initViews(context);
    }

    public AgentForwardingEditorLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AgentForwardingEditorLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Keeps the constructor's context for inflation.
        this.context = context;
        ConstraintLayout rootView = (ConstraintLayout) LayoutInflater.from(this.context).inflate(R.layout.agent_forwarding_editor_item_layout, this);
        agentForwardingCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_use_agent_forwarding);
    }

    public void updateConfig() {
        // This throws a NullPointerException if setConfig has not run yet.
        config.setUseAgentForwarding(agentForwardingCheckBox.isChecked());
    }

    public void setConfig(SshProperties config) {
        this.config = config;
        agentForwardingCheckBox.setChecked(this.config.isUseAgentForwarding());
    }
}
