/*
 * Builds the telnet section of a group's connection settings by handing the generic connection
 * editor the telnet view and its port field, so all editing behaviour comes from
 * ConnectionPropertiesEditor.
 */
package com.server.auditor.ssh.client.fragments.hostedit.properties;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * The telnet section of an editor: port, charset, font and colours, startup snippet.
 */
public class TelnetPropertiesEditor extends ConnectionPropertiesEditor<TelnetProperties> {

    public TelnetPropertiesEditor(Context context, FragmentManager fragmentManager, GroupDBModel group, View root) {
        // The telnet section is looked up by id under root, so root must contain that section's
        // layout.
        super(fragmentManager, group, root.findViewById(R.id.expandable_telnet), R.id.telnet_port_edit_text);
    }
}
