/*
 * A host picker widget: attachTo inflates an icon-and-title layout into a root view and makes that
 * view clickable. In SFTP mode a click opens a fresh tabbed host/bucket chooser. In every other
 * mode it opens one reused host list, set to the given mode. Picks come back through
 * HostPickerViewListener: the chooser is popped, the outer listener is told, and the host is
 * stored and drawn. attachTo must run before setIcon, setTitle or any pick, because those use the
 * views it looks up.
 */
package com.server.auditor.ssh.client.fragments.hostlist.picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostlist.BaseHostsFragment;
import com.server.auditor.ssh.client.icons.OsIconFactory;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

public final class HostPickerView {
    /**
     * Reused by showHostList and selectHost; the SFTP tabs build their own chooser pages.
     */
    private final HostChooserFragment chooser = new HostChooserFragment();

    private final Context context;
    /**
     * Default label formatter, which setFormatter can replace before the next pick is drawn.
     */
    private HostTextFormatter<Host> formatter = new HostLabelFormatter();
    private FragmentManager fragmentManager;
    private int containerId;
    private final HostChooserFragment.HostListener listener;

    private BaseHostsFragment.ConnectionType mode;

    private ImageView iconView;
    private TextView titleView;
    /**
     * The last host picked; it stays null until the first pick, so updateView draws nothing before
     * that.
     */
    private Host host;

    public HostPickerView(Context context, FragmentManager fragmentManager, int containerId,
                          BaseHostsFragment.ConnectionType mode,
                          HostChooserFragment.HostListener listener) {

        this.context = context;
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        this.mode = mode;
        this.listener = listener;

        chooser.setPickerMode(mode);
        chooser.openGroup(null);
        // The reused chooser reports picks back to this view.
        chooser.setListener(new HostPickerViewListener(this));
    }

    private void updateView() {
        // do nothing if Host isn't set
        if (host != null) {
            // A host with a non-zero id gets its OS icon and formatted title. With id 0 only the
            // icon changes: type none gives ic_host_active, any other type gives the new-circled
            // icon, and the title and icon visibility stay as they were.
            if (host.getId() != 0) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageDrawable(OsIconFactory.getIcon(host.getOsModelType()).getDrawable(context));
                titleView.setText(formatter.format(host));
            } else {
                if (host.getType() == ConnectionType.none) {
                    iconView.setImageResource(R.drawable.ic_host_active);
                } else {
                    iconView.setImageResource(R.drawable.ic_new_circled_android_active);
                }
            }
        }
    }

    /**
     * Checks for a HostChooserFragment or the tabbed fragment from showChooser, so hideChooser
     * pops either one.
     */
    private boolean isChooserShown() {
        Fragment fragment = fragmentManager.findFragmentById(containerId);
        return fragment instanceof HostChooserFragment || fragment instanceof HostPickerTabsFragment;
    }

    private void showChooser() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A fresh tabs fragment on each open; a picked host or bucket comes back to this view.
        HostPickerViewListener pickerListener = new HostPickerViewListener(this);
        HostPickerTabsFragment fragment = HostPickerTabsFragment.newInstance(pickerListener, pickerListener);
        transaction
                .replace(containerId, fragment)
                .addToBackStack(null);
        transaction.commit();
    }

    /**
     * Pushes the one reused chooser, so earlier navigation inside it carries over.
     */
    private void showHostList() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction
                .replace(containerId, chooser)
                .addToBackStack(null);
        transaction.commit();
    }

    public void setIcon(Drawable drawable) {
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageDrawable(drawable);
    }

    /**
     * Returns true only when a chooser or tabs fragment was on top and was popped.
     */
    public boolean hideChooser() {
        if (isChooserShown()) {
            fragmentManager.popBackStack();
            return true;
        } else {
            return false;
        }
    }

    final void onPickerClicked(View view) {
        // The mode set at construction picks the chooser: tabs for SFTP, the plain host list
        // otherwise.
        if (mode == BaseHostsFragment.ConnectionType.SFTP) {
            showChooser();
        } else {
            showHostList();
        }
    }

    public void attachTo(ViewGroup rootView) {
        View view = LayoutInflater.from(context).inflate(R.layout.host_picker, rootView);
        iconView = (ImageView) view.findViewById(R.id.hostImageView);
        titleView = (TextView) view.findViewById(R.id.hostTextView);
        rootView.setOnClickListener(new HostPickerViewClickListener(this));

        // SFTP mode also sets the title text to black.
        if(mode == BaseHostsFragment.ConnectionType.SFTP) {
            titleView.setTextColor(Color.BLACK);
        }
    }

    final void onHostSelected(Host host) {
        // Order: pop the chooser, notify the outer listener, then store and draw the host.
        hideChooser();
        listener.onHostSelected(host);
        this.host = host;
        updateView();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void selectHost(Host host) {
        // This goes through the chooser's listener back into onHostSelected, so a host set from
        // code also pops an open chooser and refreshes the icon and title.
        chooser.notifyHostSelected(host);
    }

    public void setFormatter(@NonNull HostTextFormatter<Host> labelFormatter) {
        formatter = labelFormatter;
    }
}
