/*
 * Holds the settings shared by SSH and telnet, while subclasses supply the default port and the
 * lookup of a group's settings. The identity and startup snippet are kept twice, as transient
 * objects for use and as ids for storage, and their setters keep each pair in step. The merged
 * getters read through getGroupConfig, and fillEmptyFrom lets a host inherit whatever it leaves
 * unset.
 */
package com.server.auditor.ssh.client.models.properties;

import android.text.TextUtils;

import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;

/**
 * Settings of one protocol of a host. They are stored as JSON; the identity and the startup
 * snippet are stored by their local ids and loaded with the host. A group has settings of the same
 * kind, which its hosts and subgroups inherit where their own are empty.
 */
public abstract class ConnectionProperties {

    /**
     * Boxed so an unset port can be told apart; zero is treated as unset as well.
     */
    private Integer port;
    private String charset;
    private String colorScheme;
    private Integer fontSize;
    private Long identityId;
    private Long startupSnippetId;
    /**
     * Transient, so Gson with default settings writes only the ids kept beside these objects.
     */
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
        // Zero counts as no port: 0 or null gives getDefaultPort(), while 2222 is returned
        // unchanged.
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
        // The stored id follows the object, and passing null clears both.
        identityId = identity == null ? null : identity.getId();
    }

    public Long getIdentityId() {
        return identityId;
    }

    /** The identity's username, or null without an identity. */
    public String getUser() {
        // Reads the loaded identity, not identityId, so when only the id is known the user is
        // null.
        return identity == null ? null : identity.getUsername();
    }

    public SnippetItem getStartupSnippet() {
        return startupSnippet;
    }

    public void setStartupSnippet(SnippetItem startupSnippet) {
        this.startupSnippet = startupSnippet;
        // Same pairing as setIdentity: the id follows the snippet, and null clears both.
        startupSnippetId = startupSnippet == null ? null : startupSnippet.getId();
    }

    public Long getStartupSnippetId() {
        return startupSnippetId;
    }

    /** The charset a host in this group inherits from its groups, null when none sets one. */
    public String getMergedCharset(long groupId) {
        // Each merged getter makes its own getGroupConfig call, so reading all three performs
        // three lookups.
        return getGroupConfig(groupId).getCharset();
    }

    /** The color scheme a host in this group inherits from its groups, null when none sets one. */
    public String getMergedColorScheme(long groupId) {
        return getGroupConfig(groupId).getColorScheme();
    }

    /** The font size a host in this group inherits from its groups, null when none sets one. */
    public Integer getMergeFontSize(long groupId) {
        return getGroupConfig(groupId).getFontSize();
    }

    /** The settings of this protocol that a host in the group inherits. */
    public abstract ConnectionProperties getGroupConfig(long groupId);

    /**
     * Fills the settings that are empty here from the given ones (a group's): a missing or zero
     * port, an empty charset or color scheme, a missing or non-positive font size, no identity,
     * no startup snippet. Values set here stay.
     */
    public void fillEmptyFrom(ConnectionProperties group) {
        // Zero counts as unset, matching getPortOrDefaultValue. If the group's port is also null,
        // the default port applies later.
        if (port == null || port == 0) {
            port = group.port;
        }
        // TextUtils.isEmpty treats null and empty text alike, so both inherit the group's value.
        if (TextUtils.isEmpty(charset)) {
            charset = group.charset;
        }
        if (TextUtils.isEmpty(colorScheme)) {
            colorScheme = group.colorScheme;
        }
        // A font size of 0 or -1 takes the group's size, while 12 stays.
        if (fontSize == null || fontSize <= 0) {
            fontSize = group.fontSize;
        }
        if (identity == null) {
            // Goes through the setter so identityId follows whatever identity is inherited,
            // including null.
            setIdentity(group.identity);
        }
        if (startupSnippet == null) {
            // Also goes through the setter, so the snippet id is replaced together with the
            // snippet.
            setStartupSnippet(group.startupSnippet);
        }
    }
}
