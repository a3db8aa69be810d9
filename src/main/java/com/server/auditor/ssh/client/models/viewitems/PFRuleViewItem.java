/*
 * Adapts a stored port forwarding rule to the Host type that the list shows. The item's own id is
 * the rule's id, while getHostId gives the host the rule belongs to. The remaining host fields are
 * copied from that host.
 */
package com.server.auditor.ssh.client.models.viewitems;

import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Host;

/**
 * A port forwarding rule in the rules list: the rule's host with the rule's id, type and a short
 * description such as "L 8080:example.com:80".
 */
public class PFRuleViewItem extends Host {

    private final RuleDBModel rule;
    private final boolean active;

    public PFRuleViewItem(RuleDBModel rule, Host host, boolean active) {
        // The rule's id, not the host's, becomes this item's id, so two rules of the same host are
        // still distinct items.
        super(rule.getIdInDatabase(), host.getAlias(), host.getHost(), host.getGroup(),
                host.getOsModelType(), host.getBackspaceType(), host.getSshProperties(), host.getTelnetProperties());
        this.rule = rule;
        this.active = active;
    }

    @Override
    public Long getHostId() {
        return rule.getHostId();
    }

    public String getRemoteAlias() {
        return getAlias();
    }

    public String getRuleType() {
        return rule.getType();
    }

    /** Whether the rule has a running session. */
    public boolean isActive() {
        return active;
    }

    public String getDescription() {
        String type = rule.getType();
        if ("Dynamic Rule".equals(type)) {
            return String.format("D %s:%d", rule.getBoundAddress(), rule.getLocalPort());
        }
        // Any type other than the two names checked, null included, is shown as local. A remote
        // rule with local port 9000, host db and remote port 5432 reads "R 9000:db:5432".
        return String.format("%s %d:%s:%d", "Remote Rule".equals(type) ? "R" : "L",
                rule.getLocalPort(), rule.getHost(), rule.getRemotePort());
    }
}
