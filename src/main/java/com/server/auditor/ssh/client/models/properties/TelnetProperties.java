package com.server.auditor.ssh.client.models.properties;

public class TelnetProperties extends ConnectionProperties {

    @Override
    protected int getDefaultPort() {
        return 23;
    }
}
