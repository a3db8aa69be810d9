/*
 * Base for screens that act on stored port-forwarding rules: subclasses decide what to do with a
 * loaded rule. This class starts, stops and deletes rules through the session manager and the rule
 * adapters. startRule rejects a rule whose id is already active; otherwise it loads the rule and
 * its host and starts a session only when the network is available. deleteRules stops and deletes
 * each rule, then notifies the callback once and starts one full sync.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.content.Context;

import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.actions.RuleActionListener;
import com.server.auditor.ssh.client.utils.NetworkUtils;
import com.server.auditor.ssh.client.utils.hosts.HostConfigurator;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.synchronization.api.adapters.PFApiAdapter;

public abstract class PortForwardingRuleActions implements RuleActionListener {

    private final PFRulesDBAdapter rulesAdapter;
    private final PFApiAdapter apiAdapter;
    /**
     * Receives the refresh call after deletion and the already-started message.
     */
    private final RuleActionCallback fragment;
    private Context context;

    public interface RuleActionCallback {
        void onRulesUpdated();

        void showMessage(String message);
    }

    public PortForwardingRuleActions(Context context, RuleActionCallback fragment, PFRulesDBAdapter rulesAdapter) {
        this.fragment = fragment;
        this.context = context;
        this.rulesAdapter = rulesAdapter;
        apiAdapter = AppComponent.getInstance().getPFApiAdapter();
    }

    @Override
    public void handleRuleById(long ruleId) {
        // Loads through the app-wide rules adapter, not the one passed to the constructor.
        RuleDBModel rule = AppComponent.getInstance().getPFRulesDBAdapter().getItemByLocalId(ruleId);
        onRuleLoaded(ruleId, rule);
    }

    public abstract void onRuleLoaded(long ruleId, RuleDBModel rule);

    public void startRuleSession(Host host, IPFRule rule, long ruleId) {
        // With no network, nothing is started and no message is shown.
        if (NetworkUtils.isNetworkAvailable(context)) {
            HostConfigurator.configure(host);
            // The host is configured, then its telnet config is cleared before the forwarding
            // session starts.
            host.setConfig(ConnectionType.telnet, null);
            SessionManager.getInstance().startPortForwarding(host, rule, ruleId);
        }
    }

    public void startRule(Connection connection, long ruleId) {
        for (Integer sessionId : SessionManager.getInstance().getActiveRuleIds()) {
            // The Integer session id is unboxed and widened to long for the comparison.
            if (sessionId == ruleId) {
                fragment.showMessage("This Rule already started");
                return ;
            }
        }

        RuleDBModel rule = rulesAdapter.getItemByLocalId(ruleId);
        if (rule != null) {
            Host host = AppComponent.getInstance().getHostsDBAdapter().getApplicationModel(rule.getHostId());
            startRuleSession(host, rule, ruleId);
        }
    }

    @Override
    public void deleteRules(long[] ids) {
        for (long id : ids) {
            // Each rule is stopped before its row is loaded and deleted.
            SessionManager.getInstance().stopPortForwarding(id);
            RuleDBModel rule = rulesAdapter.getItemByLocalId(id);
            apiAdapter.deleteItem(rule);
        }
        fragment.onRulesUpdated();
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
    }
}
