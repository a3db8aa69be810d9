/*
 * There are two ways in: the empty constructor for a new rule, or the constructor that copies a
 * stored rule and undoes the remote swap. The two static helpers convert between an edit field's
 * text and a nullable port for two-way binding. toRuleDBModel turns the current values back into a
 * rule.
 */
package com.server.auditor.ssh.client.models.viewmodels;

import android.databinding.BaseObservable;
import android.text.TextUtils;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.database.models.RuleDBModel;

/**
 * The port forwarding rule form that PortForwardingCreateFragmentBinding shows and edits. Each
 * setter tells the binding which property changed, by the property ids the binding uses. A
 * remote rule is stored with its two ports the other way round, so the form swaps them back.
 */
public class PortForwardingViewModel extends BaseObservable {

    /**
     * These ids must equal the ids that the generated binding uses for the same properties; a
     * wrong one makes the form miss that field's updates.
     */
    private static final int BOUND_ADDRESS = 3;
    private static final int DEST_HOST = 9;
    private static final int DEST_PORT = 12;
    private static final int LOCAL_PORT = 17;
    private static final int RULE_TYPE = 23;

    private Long hostId;
    private String ruleType;
    private String boundAddress;
    private Integer localPort;
    private String destHost;
    private Integer destPort;

    public PortForwardingViewModel() {
    }

    public PortForwardingViewModel(RuleDBModel rule) {
        hostId = rule.getHostId();
        ruleType = rule.getType();
        boundAddress = rule.getBoundAddress();
        destHost = rule.getHost();
        // Only the exact "Remote Rule" name swaps; local and dynamic rules keep their ports as
        // stored.
        boolean remote = "Remote Rule".equals(ruleType);
        // For example, a remote rule stored with local port 3000 and remote port 8080 shows 8080
        // as the local port and 3000 as the destination port.
        localPort = remote ? rule.getRemotePort() : rule.getLocalPort();
        destPort = remote ? rule.getLocalPort() : rule.getRemotePort();
    }

    /** The port typed in the field, or null when it is empty or not a number. */
    public static Integer getPort(MaterialEditText editText) {
        try {
            // An empty field or text such as "80a" throws NumberFormatException and gives null.
            // There is no range check, so "70000" comes back as 70000.
            return Integer.valueOf(editText.getText().toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Shows the port in the field (empty for null), leaving the text alone when it already matches. */
    public static void setPort(MaterialEditText editText, Integer port) {
        String text = port == null ? "" : String.valueOf(port);
        // Rewriting identical text would fire the text listeners again and move the cursor, so the
        // field is only set when the value differs.
        if (!TextUtils.equals(text, editText.getText())) {
            editText.setText(text);
        }
    }

    public Long getHostId() {
        return hostId;
    }

    /**
     * The host id has no property id above, so this setter sends no change notice to the binding.
     */
    public void setHostId(Long hostId) {
        this.hostId = hostId;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
        notifyPropertyChanged(RULE_TYPE);
    }

    public String getBoundAddress() {
        return boundAddress;
    }

    public void setBoundAddress(String boundAddress) {
        this.boundAddress = boundAddress;
        notifyPropertyChanged(BOUND_ADDRESS);
    }

    public Integer getLocalPort() {
        return localPort;
    }

    public void setLocalPort(Integer localPort) {
        this.localPort = localPort;
        notifyPropertyChanged(LOCAL_PORT);
    }

    public String getDestHost() {
        return destHost;
    }

    public void setDestHost(String destHost) {
        this.destHost = destHost;
        notifyPropertyChanged(DEST_HOST);
    }

    public Integer getDestPort() {
        return destPort;
    }

    public void setDestPort(Integer destPort) {
        this.destPort = destPort;
        notifyPropertyChanged(DEST_PORT);
    }

    /**
     * A new rule from the form; the caller has filled in every field (PortForwardingFragment's
     * buildRule does), swapping the ports of a remote rule itself.
     */
    public RuleDBModel toRuleDBModel() {
        return new RuleDBModel(hostId, ruleType, boundAddress, localPort, destHost, destPort);
    }
}
