package com.server.auditor.ssh.client.icons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.server.auditor.ssh.client.R;
import com.valmenex.terminal.transport.core.types.OsType;

/**
 * The icon of a list row: a host's operating system (one per OsType, of the same name), a group, a
 * history entry, a local shell or the local network search.
 */
public enum OsIconFactory {
    Android(R.drawable.os_android),
    Ubuntu(R.drawable.os_ubuntu),
    Debian(R.drawable.os_debian),
    Raspbian(R.drawable.os_raspbian),
    CentOS(R.drawable.os_centos),
    Fedora(R.drawable.os_fedora),
    RedHat(R.drawable.os_redhat),
    FreeBSD(R.drawable.os_freebsd),
    MacOS(R.drawable.os_macos),
    Linux(R.drawable.os_linux),
    Unknown(R.drawable.os_unknown),
    GROUP(R.drawable.ic_group, R.drawable.ic_group),
    HISTORY(R.drawable.ic_history, R.drawable.ic_history),
    LOCAL(R.drawable.ic_local, R.drawable.os_connected),
    DISCOVERY(R.drawable.ic_circled_wifi_tethering, R.drawable.ic_circled_wifi_tethering);

    private final int drawable;
    private final int connectedDrawable;

    OsIconFactory(int drawable) {
        this(drawable, R.drawable.os_connected);
    }

    OsIconFactory(int drawable, int connectedDrawable) {
        this.drawable = drawable;
        this.connectedDrawable = connectedDrawable;
    }

    public static OsIconFactory getIcon(OsType type) {
        return valueOf(type.name());
    }

    /** The icon drawn with this drawable, or null; for rows that name their icon by its drawable. */
    public static OsIconFactory fromDrawable(int drawableRes) {
        for (OsIconFactory icon : values()) {
            if (icon.drawable == drawableRes) {
                return icon;
            }
        }
        return null;
    }

    public Drawable getDrawable(Context context) {
        return ContextCompat.getDrawable(context, drawable);
    }

    /**
     * The icon shown once the host is connected, the same for every system; groups and history
     * entries keep their own.
     */
    public Drawable getConnectedDrawable(Context context) {
        return ContextCompat.getDrawable(context, connectedDrawable);
    }
}
