/*
 * SSH connection settings. Beyond the shared fields they hold environment variables, agent
 * forwarding, mosh and a proxy, plus two unsaved values for a single launch. A host's settings are
 * completed from its group through fillEmptyFrom, which runs after the parent class has filled its
 * own fields. The group's settings are looked up through HostConfigurator.
 */
package com.server.auditor.ssh.client.models.properties;

import android.text.TextUtils;

import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.utils.hosts.HostConfigurator;

public class SshProperties extends ConnectionProperties {

    private String environmentVariables;
    private boolean useAgentForwarding;
    private boolean useMosh;
    private Proxy proxy;
    /** Screen state for one launch, not stored: a snippet run may keep the terminal hidden. */
    private transient boolean needShowTerminal = true;
    /** The local id of the host or group these settings are stored with, not stored itself. */
    private transient Long dbId;

    /**
     * The standard SSH port.
     */
    @Override
    protected int getDefaultPort() {
        return 22;
    }

    public String getEnvironmentVariables() {
        return environmentVariables;
    }

    public void setEnvironmentVariables(String environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    public boolean isUseAgentForwarding() {
        return useAgentForwarding;
    }

    public void setUseAgentForwarding(boolean useAgentForwarding) {
        this.useAgentForwarding = useAgentForwarding;
    }

    public boolean isUseMosh() {
        return useMosh;
    }

    public void setUseMosh(boolean useMosh) {
        this.useMosh = useMosh;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public Long getDbId() {
        return dbId;
    }

    public void setDbId(Long dbId) {
        this.dbId = dbId;
    }

    public boolean isNeedShowTerminal() {
        return needShowTerminal;
    }

    public void setNeedShowTerminal(boolean needShowTerminal) {
        this.needShowTerminal = needShowTerminal;
    }

    @Override
    public SshProperties getGroupConfig(long groupId) {
        return HostConfigurator.getGroupConfig(groupId);
    }

    /**
     * Also takes the group's environment variables when none are set here, its proxy when none
     * is set here, and turns agent forwarding and mosh on when the group has them on.
     */
    @Override
    public void fillEmptyFrom(ConnectionProperties group) {
        // Parent fields are filled first, then the SSH-only ones below.
        super.fillEmptyFrom(group);
        // The group must be SshProperties too, or this cast throws ClassCastException.
        SshProperties ssh = (SshProperties) group;
        // TextUtils.isEmpty treats both null and "" as unset, so an empty string here still takes
        // the group's value.
        if (TextUtils.isEmpty(environmentVariables)) {
            environmentVariables = ssh.environmentVariables;
        }
        if (proxy == null) {
            proxy = ssh.proxy;
        }
        // The flags are ORed, so a host cannot switch off what its group switched on. Host false
        // with group true gives true, and host true with group false stays true.
        useAgentForwarding = useAgentForwarding || ssh.useAgentForwarding;
        useMosh = useMosh || ssh.useMosh;
    }
}
