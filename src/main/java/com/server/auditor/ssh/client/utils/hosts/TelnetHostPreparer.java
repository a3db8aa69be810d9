/*
 * Fills a grouped host's telnet settings from its groups. getGroupConfig merges the telnet
 * settings of the group and its parents, and prepare fills the host's gaps from that merge. A host
 * with no telnet settings gets a new object only if ConnectionTypeResolver reports telnet
 * somewhere in the chain.
 */
package com.server.auditor.ssh.client.utils.hosts;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/** Applies the telnet settings of a host's groups to the host. */
public final class TelnetHostPreparer {

    /**
     * Only static helpers; no instances are made.
     */
    private TelnetHostPreparer() {
    }

    /**
     * The telnet settings a host in this group inherits: each one from the nearest group, going up
     * from this group through its parents, that sets it. Empty settings when no group sets any.
     */
    public static TelnetProperties getGroupConfig(long groupId) {
        TelnetProperties config = new TelnetProperties();
        // getGroupWithParents order gives precedence: a field set on the group itself wins over
        // the same field on any parent, because it is filled first.
        for (GroupDBModel group : AppComponent.getInstance().getGroupDBAdapter().getGroupWithParents(groupId)) {
            if (group.getTelnetProperties() != null) {
                config.fillEmptyFrom(group.getTelnetProperties());
            }
        }
        return config;
    }

    /**
     * Fills the host's empty telnet settings from its groups; values set on the host stay. A
     * grouped host without telnet settings gets its groups' when one of them has telnet settings.
     */
    public static void prepare(Host host) {
        // A host without a group keeps exactly the telnet settings it has.
        if (host.getGroup() == null) {
            return;
        }
        long groupId = host.getGroup().getIdInDatabase();
        TelnetProperties telnet = host.getTelnetProperties();
        if (telnet == null) {
            ConnectionType groupType = ConnectionTypeResolver.resolve(groupId);
            // A chain with only SSH settings, or none, leaves a host without telnet settings
            // untouched.
            if (groupType != ConnectionType.telnet && groupType != ConnectionType.both_ssh_telnet) {
                return;
            }
            telnet = new TelnetProperties();
            // Attached first, so the fill below writes into the host's own telnet settings.
            host.setConfig(ConnectionType.telnet, telnet);
        }
        // Also runs when the host already had settings; its own values stay and only empty ones
        // are filled from the groups.
        telnet.fillEmptyFrom(getGroupConfig(groupId));
    }
}
