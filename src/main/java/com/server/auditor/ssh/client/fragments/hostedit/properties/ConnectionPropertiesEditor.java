/*
 * One instance wraps one expandable section. The constructor finds the rows and binds the group,
 * setProperties hands the settings object to the rows, refresh fills them, and getProperties
 * writes the port back. setProperties must come before refresh, showInherited or getProperties,
 * which use properties without a null check. Subclasses add rows and extend refresh, showInherited
 * and getProperties.
 */
package com.server.auditor.ssh.client.fragments.hostedit.properties;

import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.widget.editors.CharsetEditorLayout;
import com.server.auditor.ssh.client.widget.editors.FontEditorLayout;
import com.server.auditor.ssh.client.widget.editors.SnippetEditorLayout;

/**
 * The rows of one section of an editor (SSH, telnet or local terminal) bound to its settings: the
 * port (when the section has one), charset, font and colours, and startup snippet. Where the
 * settings leave a value empty the section shows what the group passes on.
 */
public class ConnectionPropertiesEditor<T extends ConnectionProperties> {

    protected final FragmentManager fragmentManager;
    protected final View section;
    protected GroupDBModel group;
    protected T properties;
    private final EditText portEdit;
    private final CharsetEditorLayout charsetEditor;
    private final FontEditorLayout fontEditor;
    private final SnippetEditorLayout snippetEditor;
    /**
     * Only stored here; nothing in this class reads it except isExpanded.
     */
    private boolean expanded;

    /** The rows are looked up inside the section; portId 0 for a section without a port. */
    public ConnectionPropertiesEditor(FragmentManager fragmentManager, GroupDBModel group, View section, int portId) {
        this.fragmentManager = fragmentManager;
        this.section = section;
        // A null portEdit is how every later method knows to skip the port.
        portEdit = portId == 0 ? null : (EditText) section.findViewById(portId);
        charsetEditor = (CharsetEditorLayout) section.findViewById(R.id.charset_editor_layout);
        fontEditor = (FontEditorLayout) section.findViewById(R.id.font_editor_layout);
        snippetEditor = (SnippetEditorLayout) section.findViewById(R.id.snippet_editor_layout);
        // bindGroup does not call showInherited, which a subclass may override, because properties
        // and the subclass's fields are not set yet.
        bindGroup(group);
    }

    private void bindGroup(GroupDBModel group) {
        this.group = group;
        charsetEditor.setFragmentAndGroup(fragmentManager, group);
        fontEditor.setFragmentAndGroup(fragmentManager, group);
        snippetEditor.setFragmentManagerAndGroup(fragmentManager, group);
    }

    /** Another group: what it passes on is shown again; typed values stay. */
    public void setGroup(GroupDBModel group) {
        bindGroup(group);
        // Before setProperties there is nothing to show against, so only the rows get the new
        // group.
        if (properties != null) {
            showInherited();
        }
    }

    /** Whether the section is open, that is whether the host or group has these settings. */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setProperties(T properties) {
        this.properties = properties;
        charsetEditor.setConfig(properties);
        fontEditor.setConfig(properties);
        snippetEditor.setConfig(properties);
    }

    /** Shows the settings, with what the group passes on where they are empty. */
    public void refresh() {
        if (portEdit != null) {
            // A null port leaves the field blank so the hint shows through.
            portEdit.setText(properties.getPort() == null ? null : String.valueOf(properties.getPort()));
        }
        snippetEditor.setStartupSnippet(properties.getStartupSnippet(), false, false);
        showInherited();
    }

    /** The group's values as hints (or greyed) where the settings leave them empty. */
    protected void showInherited() {
        // With no group nothing is inherited, and the fallbacks below apply.
        ConnectionProperties inherited = group == null ? null : properties.getGroupConfig(group.getIdInDatabase());
        if (portEdit != null) {
            // The hint is the group's port if the group sets one, else the settings' own port or
            // their default. For example, a group port of 2222 shows 2222 in an empty field.
            portEdit.setHint(String.valueOf(inherited != null && inherited.getPort() != null
                    ? inherited.getPort() : properties.getPortOrDefaultValue()));
        }
        boolean ownCharset = !TextUtils.isEmpty(properties.getCharset());
        // An own charset is shown as it is, with the flag false. When it is empty, the group's
        // charset (null without a group) is shown with the flag true.
        charsetEditor.setCharset(ownCharset ? properties.getCharset() : inherited == null ? null : inherited.getCharset(), !ownCharset);
        fontEditor.setFontSizeAndColor(null);
        snippetEditor.setMergeStartupSnippet(inherited == null ? null : inherited.getStartupSnippet());
    }

    /** The settings with the typed port written into them. */
    public T getProperties() {
        if (portEdit != null) {
            String port = portEdit.getText().toString().trim();
            // Blank text stores null, so the port is inherited again. " 22 " becomes 22, and text
            // that is not a whole int makes Integer.valueOf throw NumberFormatException.
            properties.setPort(port.isEmpty() ? null : Integer.valueOf(port));
        }
        return properties;
    }
}
