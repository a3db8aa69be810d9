/*
 * Works out which protocols a group's hosts inherit settings for, by walking the group and its
 * parents and noting which kinds of settings any of them has.
 */
package com.server.auditor.ssh.client.utils.hosts;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

/** Tells which protocols the hosts of a group inherit settings for. */
public final class ConnectionTypeResolver {

    private ConnectionTypeResolver() {
    }

    /**
     * ssh, telnet or both_ssh_telnet by whether this group or one of its parents has SSH and/or
     * telnet settings; none when no group has either.
     */
    public static ConnectionType resolve(long groupId) {
        boolean ssh = false;
        boolean telnet = false;
        // Order doesn't matter; once set, a flag stays true. A group with telnet under a parent
        // with SSH gives both_ssh_telnet, and an empty list gives none.
        for (GroupDBModel group : AppComponent.getInstance().getGroupDBAdapter().getGroupWithParents(groupId)) {
            ssh |= group.getSshProperties() != null;
            telnet |= group.getTelnetProperties() != null;
        }
        if (ssh && telnet) {
            return ConnectionType.both_ssh_telnet;
        }
        if (ssh) {
            return ConnectionType.ssh;
        }
        return telnet ? ConnectionType.telnet : ConnectionType.none;
    }
}
