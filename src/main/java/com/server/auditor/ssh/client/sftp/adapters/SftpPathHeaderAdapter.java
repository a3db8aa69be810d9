/*
 * Owns one pane's header views. The host picker's title follows the controller's selected
 * connection, the path text follows setPath or updatePath, and the action button's popup turns
 * menu choices into SftpItemActionListener calls. The last path set is the one a new folder is
 * created in. refresh has to be called after the selection changes, because the button's
 * visibility is recomputed only there.
 */
package com.server.auditor.ssh.client.sftp.adapters;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostlist.picker.HostPickerView;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.sftp.SftpController;
import com.server.auditor.ssh.client.sftp.SftpItemActionListener;
import com.valmenex.terminal.transport.core.types.FileLocation;

/**
 * A pane's header: the name of what the pane shows in its host picker row, the current folder
 * (the home folder as "~") and an action button with a new folder and the listing's order, hidden
 * while entries are selected.
 */
public class SftpPathHeaderAdapter {

    private final Context context;
    private final HostPickerView hostPicker;
    private final TextView pathView;
    private final View actionButton;
    private SftpFilesAdapter filesAdapter;
    /**
     * Empty until a path is set, so a new folder asked for before then gets an empty path.
     */
    private String path = "";

    public SftpPathHeaderAdapter(Context context, ViewGroup root, HostPickerView hostPicker,
                                 final SftpItemActionListener listener, SftpController controller) {
        this.context = context;
        this.hostPicker = hostPicker;
        pathView = (TextView) root.findViewById(R.id.sftp_path_text);
        actionButton = root.findViewById(R.id.buttonActionMenuHeader);
        actionButton.setOnClickListener(view -> {
            // The popup is built anew on every tap, with its three items in this order.
            PopupMenu popup = new PopupMenu(view.getContext(), view);
            popup.getMenu().add(Menu.NONE, R.id.sftp_new_folder, Menu.NONE, R.string.sftp_new_folder_dialog_tile);
            popup.getMenu().add(Menu.NONE, R.id.sftp_sort_by_name, Menu.NONE, R.string.sftp_sort_by_name);
            popup.getMenu().add(Menu.NONE, R.id.sftp_sort_by_size, Menu.NONE, R.string.sftp_sort_by_size);
            popup.setOnMenuItemClickListener(item -> {
                // The preference is read when the item is chosen. It defaults to true, so hidden
                // is false and the _show orders are sent unless hidden files were turned off.
                boolean hidden = !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_hidden_settings", true);
                if (item.getItemId() == R.id.sftp_new_folder) {
                    listener.onCreateFolder(path);
                } else if (item.getItemId() == R.id.sftp_sort_by_name) {
                    listener.onShowModeChanged(hidden ? FileLocation.Abc_hide : FileLocation.Abc_show);
                } else {
                    listener.onShowModeChanged(hidden ? FileLocation.Size_hide : FileLocation.Size_show);
                }
                return true;
            });
            popup.show();
        });
        setController(controller);
    }

    public void setFilesAdapter(SftpFilesAdapter filesAdapter) {
        this.filesAdapter = filesAdapter;
    }

    public void setController(SftpController controller) {
        Connection host = controller.getSelectedHost();
        // A missing connection means the pane shows device storage. Otherwise the title is the
        // alias, or the host address when the alias is empty.
        hostPicker.setTitle(host == null ? context.getString(R.string.sftp_device_storage)
                : TextUtils.isEmpty(host.getAlias()) ? host.getHost() : host.getAlias());
    }

    public void setPath(String path) {
        this.path = path;
        pathView.setText(path);
    }

    /** Shows the path, the home folder's part as "~". */
    public void updatePath(String path, String home) {
        this.path = path;
        // An empty home and a home of "/" are left out, since every path would start with "/". For
        // example, home /home/u and path /home/u/logs show ~/logs, while /etc shows unchanged.
        boolean inHome = !TextUtils.isEmpty(home) && !"/".equals(home) && path.startsWith(home);
        pathView.setText(inHome ? "~" + path.substring(home.length()) : path);
    }

    public void refresh() {
        // INVISIBLE keeps the button's space in the layout. A files adapter that was never set
        // counts as no selection.
        actionButton.setVisibility(filesAdapter != null && filesAdapter.getSelectedItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
    }
}
