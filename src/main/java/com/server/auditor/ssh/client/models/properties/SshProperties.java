package com.server.auditor.ssh.client.models.properties;

import com.server.auditor.ssh.client.models.proxy.Proxy;

public class SshProperties extends ConnectionProperties {

    private String environmentVariables;
    private boolean useAgentForwarding;
    private boolean useMosh;
    private Proxy proxy;
    /** Screen state for one launch, not stored: a snippet run may keep the terminal hidden. */
    private transient boolean needShowTerminal = true;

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

    public Proxy getProxy() {
        return proxy;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public boolean isNeedShowTerminal() {
        return needShowTerminal;
    }

    public void setNeedShowTerminal(boolean needShowTerminal) {
        this.needShowTerminal = needShowTerminal;
    }
}
