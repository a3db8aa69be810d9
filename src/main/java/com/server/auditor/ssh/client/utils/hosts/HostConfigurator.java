/*
 * Fills a grouped host's SSH settings from its groups. getGroupConfig merges the settings of the
 * group and its parents into one object, and configure fills the host's gaps from that merge. A
 * host with no SSH settings gets a new object only if ConnectionTypeResolver says the group chain
 * carries SSH.
 */
package com.server.auditor.ssh.client.utils.hosts;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;

/** Applies the SSH settings of a host's groups to the host. */
public final class HostConfigurator {

    /**
     * Only static helpers; no instances are made.
     */
    private HostConfigurator() {
    }

    /**
     * The SSH settings a host in this group inherits: each one from the nearest group, going up
     * from this group through its parents, that sets it. Empty settings when no group sets any.
     */
    public static SshProperties getGroupConfig(long groupId) {
        SshProperties config = new SshProperties();
        // An earlier group in getGroupWithParents fills a field before later ones can, so that
        // order sets precedence: port 2222 on the group beats port 22 on its parent.
        for (GroupDBModel group : AppComponent.getInstance().getGroupDBAdapter().getGroupWithParents(groupId)) {
            if (group.getSshProperties() != null) {
                config.fillEmptyFrom(group.getSshProperties());
            }
        }
        return config;
    }

    /**
     * Fills the host's empty SSH settings from its groups; values set on the host stay. A grouped
     * host without SSH settings gets its groups' when one of them has SSH settings.
     */
    public static void configure(Host host) {
        // A host without a group is left unchanged.
        if (host.getGroup() == null) {
            return;
        }
        long groupId = host.getGroup().getIdInDatabase();
        SshProperties ssh = host.getSshProperties();
        if (ssh == null) {
            ConnectionType groupType = ConnectionTypeResolver.resolve(groupId);
            // If no group in the chain has SSH settings, a host without them stays without them
            // instead of getting an empty object.
            if (groupType != ConnectionType.ssh && groupType != ConnectionType.both_ssh_telnet) {
                return;
            }
            ssh = new SshProperties();
            // The new object is attached before filling, so the fill below lands on the host's own
            // settings.
            host.setConfig(ConnectionType.ssh, ssh);
        }
        // Runs for existing settings too, so a host's own values stay and only its gaps are
        // filled.
        ssh.fillEmptyFrom(getGroupConfig(groupId));
    }
}
