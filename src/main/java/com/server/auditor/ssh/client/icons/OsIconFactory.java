package com.server.auditor.ssh.client.icons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.server.auditor.ssh.client.R;
import com.valmenex.terminal.transport.core.types.OsType;

/**
 * The icon of a host's operating system; one per OsType, of the same name.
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
    Unknown(R.drawable.os_unknown);

    private final int drawable;

    OsIconFactory(int drawable) {
        this.drawable = drawable;
    }

    public static OsIconFactory getIcon(OsType type) {
        return valueOf(type.name());
    }

    public Drawable getDrawable(Context context) {
        return ContextCompat.getDrawable(context, drawable);
    }

    /**
     * The icon shown once the host is connected, the same for every system.
     */
    public Drawable getConnectedDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.os_connected);
    }
}
