package com.server.auditor.ssh.client.models.properties;

import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;

/**
 * Settings of one protocol of a host. They are stored as JSON; the identity and the startup
 * snippet are stored by their local ids and loaded with the host.
 */
public abstract class ConnectionProperties {

    private Integer port;
    private String charset;
    private String colorScheme;
    private Integer fontSize;
    private Long identityId;
    private Long startupSnippetId;
    private transient Identity identity;
    private transient SnippetItem startupSnippet;

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    /** The stored port, or the protocol's default port when none is set. */
    public int getPortOrDefaultValue() {
        return port == null || port == 0 ? getDefaultPort() : port;
    }

    protected abstract int getDefaultPort();

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getColorScheme() {
        return colorScheme;
    }

    public void setColorScheme(String colorScheme) {
        this.colorScheme = colorScheme;
    }

    public Integer getFontSize() {
        return fontSize;
    }

    public void setFontSize(Integer fontSize) {
        this.fontSize = fontSize;
    }

    public Identity getIdentity() {
        return identity;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
        identityId = identity == null ? null : identity.getId();
    }

    public Long getIdentityId() {
        return identityId;
    }

    /** The identity's username, or null without an identity. */
    public String getUser() {
        return identity == null ? null : identity.getUsername();
    }

    public SnippetItem getStartupSnippet() {
        return startupSnippet;
    }

    public void setStartupSnippet(SnippetItem startupSnippet) {
        this.startupSnippet = startupSnippet;
        startupSnippetId = startupSnippet == null ? null : startupSnippet.getId();
    }

    public Long getStartupSnippetId() {
        return startupSnippetId;
    }
}
