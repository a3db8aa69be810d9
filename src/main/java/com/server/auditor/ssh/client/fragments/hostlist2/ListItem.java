/*
 * Base of the rows in connection lists: each row fixes its view type and action key when it is
 * built, carries a title and a section resource that can be set later, and leaves display,
 * filtering, icon and connection to subclasses. The protected helpers give subclasses one shared
 * way to turn a connection or a stored time into text.
 */
package com.server.auditor.ssh.client.fragments.hostlist2;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.server.auditor.ssh.client.icons.OsIconFactory;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.utils.TimeUtils;

/**
 * A row of a connection list (history, suggestions): its view type, the action it stands for, a
 * title, and how it shows and filters its connection.
 */
public abstract class ListItem {

    /**
     * Fixed at construction; subclasses pass it through the constructor.
     */
    private final int itemType;
    private final String action;
    /**
     * Null until a subclass or factory calls setTitle.
     */
    private CharSequence title;
    /**
     * Zero until setTitleResId is called.
     */
    private int titleResId;

    protected ListItem(int itemType, String action) {
        this.itemType = itemType;
        this.action = action;
    }

    public int getItemType() {
        return itemType;
    }

    public String getAction() {
        return action;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    /** The string resource of the section the row is listed under. */
    public int getTitleResId() {
        return titleResId;
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    /**
     * False for every row unless a subclass overrides it.
     */
    public boolean isHeader() {
        return false;
    }

    @NonNull
    public abstract CharSequence formatTitle(String[] pattern);

    @NonNull
    public abstract CharSequence formatSubtitle(String[] pattern, boolean useMonospaceFont);

    public abstract boolean matchesFilter(String filter);

    @Nullable
    public abstract OsIconFactory getTheme();

    @Nullable
    public abstract Connection getConnection();

    @NonNull
    public abstract String getDisplayText();

    /** The address a history entry was connected to, as "ssh://user@host:port". */
    protected String formatAddress(UsedHost usedHost) {
        return formatConnectionString(usedHost);
    }

    /** The connection's URI, or its bare host when it has none. */
    protected String formatConnectionString(Connection connection) {
        // Example: a connection with a URI gives the full URI string; one whose getUri returns
        // null gives only its host.
        return connection.getUri() != null ? connection.getUri().toString() : connection.getHost();
    }

    /** A stored UTC time ("yyyy-MM-dd HH:mm:ss") relative to now, such as "5 minutes ago". */
    protected String formatDate(String date) {
        // The UTC string is first parsed to milliseconds, then the span from now is formatted as
        // text.
        return TimeUtils.formatRelativeTime(TimeUtils.parseUtcMillis(date)).toString();
    }
}
