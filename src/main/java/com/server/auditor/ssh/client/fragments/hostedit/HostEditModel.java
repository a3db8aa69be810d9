/*
 * A plain holder with public, mutable fields and no logic: editors read and write the fields
 * directly. Any field can be null until it is set, including backspaceType, which is a boxed
 * Boolean.
 */
package com.server.auditor.ssh.client.fragments.hostedit;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.util.List;

/**
 * What a host or group editor edits, kept while its views are rebuilt: the group it sits in, its
 * alias, backspace type, tags, SSH and telnet settings and jump-host chain.
 */
public class HostEditModel {
    public GroupDBModel group;
    public String alias;
    public Boolean backspaceType;
    public List<TagDBModel> tags;
    public SshProperties sshProperties;
    public TelnetProperties telnetProperties;
    public ChainingHost chainingHost;
}
