/*
 * Shows one pane of a remote file browser: a list of entries from an SftpController, a path header
 * with a host picker, pull-to-refresh, and a contextual action mode for selecting several entries.
 * setSftpController installs a state listener that drives navigation. A tap or "up" stores a
 * pendingPath and asks the controller for the current path. onCurrentPathReceived then either
 * changes into currentPath/pendingPath or lists files, and onFilesListed fills the shared entries
 * list and hides the loading dialog. Rename, folder and permission results come back as a message:
 * an empty one triggers a relist. Transfers run through the ActivityResultDispatcher in
 * fileActions.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.StandaloneActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.transport.core.types.FileLocation;
import com.valmenex.terminal.transport.common.files.RemoteFile;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.containers.BaseContainerFragment;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.hostlist.AnimationCallback;
import com.server.auditor.ssh.client.fragments.hostlist.BaseHostsFragment;
import com.server.auditor.ssh.client.fragments.hostlist.ItemActionListener;
import com.server.auditor.ssh.client.fragments.hostlist.picker.HostChooserFragment;
import com.server.auditor.ssh.client.fragments.hostlist.picker.HostNameFormatter;
import com.server.auditor.ssh.client.fragments.hostlist.picker.HostPickerView;
import com.server.auditor.ssh.client.utils.ThemeManager;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.sftp.ActivityResultDispatcher;
import com.server.auditor.ssh.client.sftp.SftpController;
import com.server.auditor.ssh.client.sftp.SftpItemActionListener;
import com.server.auditor.ssh.client.sftp.SftpStateListener;
import com.server.auditor.ssh.client.sftp.adapters.SftpFilesAdapter;
import com.server.auditor.ssh.client.sftp.adapters.SftpHostPickerActivity;
import com.server.auditor.ssh.client.sftp.adapters.SftpPathHeaderAdapter;
import com.server.auditor.ssh.client.sftp.aws.controller.AwsSftpController;
import com.server.auditor.ssh.client.sftp.dialogs.SftpDialogs;
import com.server.auditor.ssh.client.sftp.dialogs.SftpProgressDialog;
import com.server.auditor.ssh.client.ssh.terminal.history.SnippetDividerDecoration;
import timber.log.Timber;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Acts as the ActionMode.Callback for the selection menu and as the ItemActionListener that
 * receives row taps from SftpFilesAdapter.
 */
public class SftpFileFragment extends BaseContainerFragment implements ActionMode.Callback, ItemActionListener {

    private RecyclerView recyclerView;
    /**
     * This same list object is handed to SftpFilesAdapter when it is created. setEntries clears
     * and refills it in place and then notifies the adapter.
     */
    private List<RemoteFile> entries = new ArrayList<>();
    private SftpFilesAdapter fileAdapter;
    private SftpPathHeaderAdapter headerAdapter;
    private MultiSwipeRefreshLayout swipeRefresh;
    private SftpController sftpController;
    /**
     * The filter passed to every listFiles call. onCreateView reloads it from preferences, so a
     * value set through setShowMode before the view exists is replaced.
     */
    private FileLocation showMode = FileLocation.Abc_show;
    /**
     * Name of the child (or "..") to enter once the controller reports the current path.
     * onCurrentPathReceived consumes it and sets it back to null, and a listing error also drops
     * it.
     */
    private String pendingPath;
    /**
     * Holds the home path from onHomePathReceived and is given to headerAdapter.updatePath
     * together with currentPath after each successful listing.
     */
    private String pendingFilter;
    /**
     * Last path reported by the controller. It prefixes names for rename, copy path, script path
     * and put path, and stays empty until the first report.
     */
    private String currentPath = "";
    /**
     * Sent to the host picker activity, and required for the script_path and put_path menu items
     * to be shown.
     */
    private boolean inTerminal;
    private HostChooserFragment.HostListener hostPickerListener;
    private HostPickerView hostPicker;
    /**
     * Shown while a listing, delete or folder creation is running. onFilesListed hides it, or
     * showError hides it when an error message arrives.
     */
    private final SftpProgressDialog loadingDialog = new SftpProgressDialog();
    private ActivityResultDispatcher fileActions;
    /**
     * Snapshot of the files from the last send action. onSendFinished sends them again while
     * fileActions reports a pending send, and clears them otherwise.
     */
    private final List<RemoteFile> selectedEntries = new ArrayList<>();
    /**
     * Set when a result for request code 457 arrives, and reset in onResume.
     */
    private boolean resultReceived = false;
    private final SftpProgressDialog connectionDialog = new SftpProgressDialog();
    private final SftpDialogs dialogHelper = new SftpDialogs();

    /**
     * True from onCreateActionMode until onDestroyActionMode.
     */
    private boolean inActionMode;
    /**
     * Set just before a long press starts the action mode, so that the first toggle only
     * invalidates the menu and never finishes the mode it just opened.
     */
    private boolean actionModePending;
    /**
     * Set when a permission result grants access. It is cleared by a listing error or by the next
     * non-empty listing.
     */
    private boolean pendingScroll;

    private ActionMode actionMode;
    private ImageView actionMenuHeader;

    // Stretches the action mode bar to the toolbar's width and pins it to the top right.
    private void fixActionModeWidth(ActionMode actionMode) throws Exception {
        StandaloneActionMode mode = (StandaloneActionMode) actionMode;
        // Reads the private mContextView field of StandaloneActionMode by reflection. The cast on
        // the previous line or a missing field throws, and onCreateActionMode catches and prints
        // that.
        java.lang.reflect.Field contextViewField = StandaloneActionMode.class.getDeclaredField("mContextView");
        contextViewField.setAccessible(true);
        View mContextView = (View) contextViewField.get(mode);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mContextView.getLayoutParams();
        final Toolbar toolbar = (Toolbar) (getActivity().findViewById(R.id.toolbar));
        layoutParams.width = toolbar.getWidth();
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        mContextView.setLayoutParams(layoutParams);
    }

    /**
     * Only the first row can be the ".." link. It is kept out of selection so that the action mode
     * never acts on the parent folder.
     */
    private boolean isParentEntry(int position) {
        if (position == 0) {
            return fileAdapter.getEntry(position).getName().equals("..");
        }
        return false;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    private void initRecyclerView(View view) {
        // The fragment is passed as the listener, so row taps arrive in onClick, onLongClick and
        // onCheckClick.
        fileAdapter = new SftpFilesAdapter(getActivity(), entries, this);
        recyclerView = (RecyclerView) view.findViewById(R.id.sftp_recyclerView);
        recyclerView.setAdapter(fileAdapter);
        recyclerView.addItemDecoration(new SnippetDividerDecoration(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        RecyclerView.LayoutManager layoutManager = new
                LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Returns a path that a POSIX shell reads as one word. If every character is in the safe set,
     * the path is returned unchanged. Otherwise the whole path is put in single quotes and each '
     * becomes '\''. For example, /home/a b's has a space, so it becomes '/home/a b'\''s'. An empty
     * path also fails the pattern, because + needs at least one character, so it becomes ''.
     */
    private String escapePath(String path) {
        if (path.matches("[A-Za-z0-9_@%+=:,./-]+")) {
            return path;
        }
        return "'" + path.replace("'", "'\\''") + "'";
    }

    /**
     * Only the positive button does anything: it relists with the current showMode and starts the
     * refresh spinner. Other buttons do nothing.
     */
    final void onShowHiddenConfirm(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            sftpController.listFiles(showMode);
            swipeRefresh.setRefreshing(true);
        }
    }

    /**
     * The positive button pastes the edited text into the terminal. The negative button first
     * hides the soft keyboard using the field's window token, then dismisses the dialog. Any other
     * button is ignored.
     */
    final void onScriptDialogClick(EditText editTextDialog, DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                putPath(editTextDialog.getText().toString());
                dialog.cancel();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editTextDialog.getWindowToken(), 0);
                dialog.dismiss();
                break;
        }
    }

    /** The rename dialog of an entry of the current folder, showing its name. */
    public void showRenameDialog(String name) {
        LinearLayout dialogLayout = (LinearLayout) View.inflate(getActivity(), R.layout.edit_text_dialog, null);
        EditText editTextDialog = (EditText) dialogLayout.findViewById(R.id.editTextDialog);
        ProfileDialogHandler handler = new ProfileDialogHandler(name, editTextDialog);
        AlertDialog dialog = (AlertDialog) dialogHelper.createInputDialog(this, R.string.sftp_rename_dialog_title, handler, editTextDialog, dialogLayout);
        // Fills the field with the current name and selects it all, so typing replaces the old
        // name at once.
        handler.onDialogShown(dialog, editTextDialog, name, dialog);
    }

    /** Renames one entry of the current folder to the name typed into the rename dialog. */
    final class ProfileDialogHandler implements DialogInterface.OnClickListener {
        private final String name;
        private final EditText input;

        ProfileDialogHandler(String name, EditText input) {
            this.name = name;
            this.input = input;
        }

        final void onDialogShown(AlertDialog dialog, EditText input, String text, DialogInterface dialogInterface) {
            input.setText(text);
            input.selectAll();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Both paths are built by joining currentPath and a name with File.separator, and the
            // typed name is trimmed. For example, with currentPath /srv, name a.txt and typed text
            // " b.txt ", the call is rename("/srv/a.txt", "/srv/b.txt"). The result arrives in
            // onFileRenamed.
            sftpController.rename(currentPath + File.separator + name,
                    currentPath + File.separator + input.getText().toString().trim());
            dialog.dismiss();
        }
    }

    /**
     * Pastes into the attached terminal session. On failure the call only logs and shows nothing
     * to the user.
     */
    private void putPath(String path) {
        if (!sftpController.pasteToTerminal(path)) {
            Timber.e("Can't put string path");
        }
    }

    private void initSwipeRefresh(View view) {
        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayoutSftp);

        // Pull-to-refresh starts only from the file list. Refresh gestures go to a RefreshRelay
        // built around this fragment.
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefresh.setSwipeableChildren(R.id.sftp_recyclerView);
        swipeRefresh.setOnRefreshListener(new RefreshRelay(this));
    }

    /**
     * Relists with the current filter, without showing the loading dialog or spinner.
     */
    final void applyShowMode() {
        sftpController.listFiles(showMode);
    }

    /**
     * Opens an input dialog prefilled with the already escaped path. Its buttons reach
     * onScriptDialogClick through DialogEditClickRelay, which holds the edit text.
     */
    private void showScriptDialog(String path) {
        LinearLayout dialogLayout = (LinearLayout) View.inflate(getActivity(), R.layout.edit_text_dialog, null);
        final EditText editTextDialog = (EditText) dialogLayout.findViewById(R.id.editTextDialog);
        editTextDialog.setText(path);
        dialogHelper.createInputDialog(this, R.string.script, new DialogEditClickRelay(this, editTextDialog), editTextDialog, dialogLayout);
    }

    /**
     * A missing preference counts as true, so hidden files are shown by default.
     */
    private void updateShowHiddenMode() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences.getBoolean("show_hidden_settings", true)) {
            showMode = FileLocation.Abc_show;
        } else {
            showMode = FileLocation.Abc_hide;
        }
    }

    /**
     * Lists at once only when a controller is attached. Otherwise the mode waits for the first
     * listing.
     */
    public void setShowMode(FileLocation mode) {
        showMode = mode;
        if (sftpController != null) {
            sftpController.listFiles(showMode);
        }
    }

    /**
     * Request code 9583 is the one matched in onActivityResult to read the chosen host or bucket.
     */
    final void openHostPicker(View view) {
        Intent sftpHostPickerIntent = new Intent(getActivity(), SftpHostPickerActivity.class);
        sftpHostPickerIntent.putExtra("is_in_terminal", inTerminal);
        startActivityForResult(sftpHostPickerIntent, 9583);
    }

    /**
     * Shows the storage class dialog for one file, with the class that was just fetched marked as
     * current. Clicks go through DialogClickRelay.
     */
    final void changeStorageClass(RemoteFile file, StorageClass currentStorageClass) {
        dialogHelper.showStorageClassDialog(this, new DialogClickRelay(this), null, file, currentStorageClass);
    }

    public void setHostPickerListener(HostChooserFragment.HostListener hostPickerListener) {
        this.hostPickerListener = hostPickerListener;
    }

    /**
     * Attaches a controller and wires all of its callbacks to this pane. After the listener is
     * set, it builds the header adapter or gives it the new controller, starts the controller, and
     * swaps the connection dialog for the loading dialog. If the view does not exist yet, the
     * method returns before start(), so the controller stays unstarted.
     */
    public void setSftpController(SftpController controller) {
        sftpController = controller;
        sftpController.setStateListener(new SftpStateListener() {
            @Override
            public void onFilesListed(final List<RemoteFile> entries, final String errorMessage) {
                // On a listing error the pane shows the message, drops any pending navigation and
                // asks for the current path again. With pendingPath null, onCurrentPathReceived
                // then lists the folder the controller is still in.
                if (!TextUtils.isEmpty(errorMessage)) {
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    pendingPath = null;
                    sftpController.requestCurrentPath();
                    pendingScroll = false;
                } else if (isAdded()) {
                    SftpFileFragment.this.setEntries(entries);
                    if (loadingDialog.isVisible()) {
                        loadingDialog.hideDialog(getChildFragmentManager());
                        actionMenuHeader.setVisibility(View.VISIBLE);
                    }
                    if (swipeRefresh != null) {
                        swipeRefresh.setRefreshing(false);
                    }
                    headerAdapter.updatePath(currentPath, pendingFilter);
                }
            }

            @Override
            public void onCurrentPathReceived(String path) {
                if (isAdded()) {
                    if (path != null) {
                        currentPath = path;
                        headerAdapter.setPath(path);
                    }
                    // Finishes a tap or "up" navigation. For example, path /home/u with
                    // pendingPath "docs" changes into /home/u/docs, and ".." gives /home/u/.. for
                    // the server to resolve. Without a pending name, the folder is listed and the
                    // loading dialog is shown.
                    if (pendingPath != null) {
                        sftpController.changeDirectory(path.concat(File.separator).concat(pendingPath));
                        pendingPath = null;
                    } else {
                        sftpController.listFiles(showMode);
                        loadingDialog.showDialog(getChildFragmentManager());
                    }
                }
            }

            @Override
            public void onHomePathReceived(String path) {
                // Keeps the home path for the header, resets the controller, and asks for the
                // current path, which leads to a listing.
                pendingFilter = path;
                sftpController.reset();
                sftpController.requestCurrentPath();
            }

            @Override
            public void onConnected(int folders) {
                ((SftpFragment) getParentFragment()).setPaneConnection(SftpFileFragment.this, sftpController.getConnection());
            }

            // Folder, rename and permission callbacks all go through showError. A non-empty string
            // is shown as an error, and an empty one means success and triggers a relist.
            @Override
            public void onFolderCreated(final String path) {
                showError(path);
            }

            @Override
            public void onFileRenamed(String path) {
                showError(path);
            }

            @Override
            public void onPermissionsChanged(String path) {
                showError(path);
            }

            @Override
            public void onPermissionResult(boolean permission) {
                // When permission is granted, the folder is reloaded and pendingScroll is set. A
                // refusal changes nothing.
                if (permission) {
                    sftpController.requestCurrentPath();
                    pendingScroll = true;
                }
            }

            @Override
            public void onRemoveFinished(String fileName, String errorMessage, View.OnClickListener listener) {
                // With no error, the empty message makes showError relist the folder. Otherwise an
                // error dialog is shown, carrying the listener supplied by the controller.
                if (TextUtils.isEmpty(errorMessage)) {
                    showError(errorMessage);
                } else {
                    dialogHelper.showTransferErrorDialog(getActivity(), listener, errorMessage, fileName, SftpDialogs.TransferOperation.remove);
                }
            }

            @Override
            public void onSendFinished(String fileName, String errorMessage, View.OnClickListener listener) {
                if (!TextUtils.isEmpty(errorMessage)) {
                    dialogHelper.showTransferErrorDialog(getActivity(), listener, errorMessage, fileName, SftpDialogs.TransferOperation.transfer);
                } else {
                    // The progress dialog is dismissed only if it is still showing, and then
                    // dropped from fileActions.
                    if (fileActions.getProgressDialog() != null && fileActions.getProgressDialog().isShowing()) {
                        fileActions.getProgressDialog().dismiss();
                        fileActions.clearProgressDialog();
                    }
                    // While fileActions still reports a pending send, the files kept from the send
                    // action are sent again. Otherwise the snapshot is discarded.
                    if (fileActions.isSendPending()) {
                        fileActions.sendFiles(SftpFileFragment.this, selectedEntries);
                    } else {
                        selectedEntries.clear();
                    }
                    fileActions.finishSend(SftpFileFragment.this);
                }
            }

            @Override
            public void onReceiveFinished(String fileName, String errorMessage, View.OnClickListener listener) {
                if (!TextUtils.isEmpty(errorMessage)) {
                    dialogHelper.showTransferErrorDialog(getActivity(), listener, errorMessage, fileName, SftpDialogs.TransferOperation.transfer);
                } else {
                    // Unlike a send, a finished receive always clears the selection snapshot and
                    // resets the transfer state before fileActions is told it finished.
                    if (fileActions.getProgressDialog() != null) {
                        fileActions.getProgressDialog().dismiss();
                        fileActions.clearProgressDialog();
                    }
                    selectedEntries.clear();
                    fileActions.resetTransfer();
                    fileActions.finishReceive(SftpFileFragment.this);
                }
            }

            // Shared by the mutation callbacks: text means failure, shown as a toast that also
            // closes the loading dialog. Empty text means success and only relists.
            private void showError(String errorMessage) {
                if (!TextUtils.isEmpty(errorMessage)) {
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    if (loadingDialog.isVisible() && isAdded()) {
                        loadingDialog.hideDialog(getChildFragmentManager());
                        actionMenuHeader.setVisibility(View.VISIBLE);
                    }
                }else {
                    sftpController.listFiles(showMode);
                }
            }
        });
        if (headerAdapter == null) {
            if (getView() != null) {
                // The header is built around the parent of the parent of the header button. It
                // needs hostPicker and fileAdapter, which exist only after onCreateView.
                actionMenuHeader = (ImageView) getView().findViewById(R.id.buttonActionMenuHeader);
                headerAdapter = new SftpPathHeaderAdapter(getActivity(), (ViewGroup) actionMenuHeader.getParent().getParent(), hostPicker, createItemActionListener(), sftpController);
                headerAdapter.setFilesAdapter(fileAdapter);
            } else {
                return;
            }
        } else {
            // On a second attach, the existing header only switches to the new controller.
            headerAdapter.setController(sftpController);
        }
        // The controller is started before the connection dialog is hidden and the loading dialog
        // is shown, and stays shown until onFilesListed.
        sftpController.start();
        hideConnectionProgress();
        if (isAdded()) {
            loadingDialog.showDialog(getChildFragmentManager());
        }
    }

    public void setFileActions(ActivityResultDispatcher fileActions) {
        this.fileActions = fileActions;
    }

    public void showConnectionProgress(URI startUpUri, long connectionId, SftpProgressDialog.SftpOperationListener listener, boolean listenForCancellationRequest) {
        hideConnectionProgress();
        Bundle dialogArguments = new Bundle();
        dialogArguments.putBoolean("Cancelable", listenForCancellationRequest);
        if (startUpUri != null) {
            dialogArguments.putString("Uri", startUpUri.getAuthority());
        }
        dialogArguments.putLong("ConnectionId", connectionId);
        connectionDialog.setArguments(dialogArguments);
        if (headerAdapter != null) {
            headerAdapter.setPath("");
        }
        if (isAdded()) {
            connectionDialog.showDialog(getChildFragmentManager());
            connectionDialog.setOperationListener(listener);
        }
    }

    public void setEntries(Collection<RemoteFile> entries) {
        this.entries.clear();
        // A null collection leaves the list empty instead of failing.
        if (entries != null) {
            this.entries.addAll(entries);
        }
        if (fileAdapter != null) {
            // Every new listing clears the selection, scrolls to the top and turns row animation
            // back on. An action mode still open with no selected items is then finished through
            // clearSelection.
            fileAdapter.clearSelection();
            recyclerView.scrollToPosition(0);
            fileAdapter.setAnimationEnabled(true);
            fileAdapter.notifyDataSetChanged();
            if (fileAdapter.getSelectedItemCount() == 0 && inActionMode) {
                clearSelection();
            }
        }
        // pendingScroll is only reset by a non-empty listing, and an empty listing leaves it set.
        if (!this.entries.isEmpty() && pendingScroll) {
            pendingScroll = false;
        }
    }

    /** The Delete key: asks to delete the selected entries, as the action mode's delete does. */
    public void onDeleteKeyPressed() {
        // Does nothing outside the action mode. The dialog receives the adapter's selected
        // positions, which onDeleteConfirmed maps back to entries.
        if (inActionMode) {
            dialogHelper.createInputDialog(this, R.string.sftp_delete_dialog_message,
                    new DialogListClickRelay(this, fileAdapter.getSelectedItems()), null, null);
        }
    }

    /**
     * Positions are turned into entries at the moment of confirmation, so they refer to the
     * current adapter contents. The result arrives in onRemoveFinished.
     */
    final void onDeleteConfirmed(List list, DialogInterface dialog, int which) {
        if (isAdded()) {
            loadingDialog.showDialog(getChildFragmentManager());
            List<RemoteFile> files = new ArrayList<>();
            for (Integer item : (List<Integer>) list) {
                files.add(fileAdapter.getEntry(item));
            }
            sftpController.deleteFiles(files);
        }
    }

    public void setInTerminal(boolean inTerminal) {
        this.inTerminal = inTerminal;
    }

    /**
     * The ".." row returns false and is never selected. On the first long press, actionModePending
     * is true, the mode starts and the row is selected, so the count is 1. The menu is invalidated
     * and the flag is cleared. A later long press that clears the last selected row finds the flag
     * false and finishes the mode.
     */
    @Override
    public boolean onLongClick(int position, final AnimationCallback callback) {
        if (!isParentEntry(position)) {
            fileAdapter.setAnimationDuration(300L);
            if (!inActionMode) {
                actionModePending = true;
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
            }
            fileAdapter.toggleSelection(position);
            callback.animate(fileAdapter.isSelected(position), 300L);
            if (fileAdapter.getSelectedItemCount() == 0 && !actionModePending) {
                actionMode.finish();
            } else {
                actionMode.invalidate();
                actionModePending = false;
            }
            headerAdapter.refresh();
            return true;
        } else {
            return false;
        }
    }

    public SftpController getSftpController() {
        // Reads the controller under the fragment's own monitor.
        synchronized (SftpFileFragment.this) {
            return sftpController;
        }
    }

    @Override
    public boolean onCheckClick(int position, AnimationCallback callback) {
        return onLongClick(position, callback);
    }

    public SftpProgressDialog getLoadingDialog() {
        return loadingDialog;
    }

    public void hideConnectionProgress() {
        // Hides only a dialog that is actually visible, and only while the fragment is attached.
        if (isAdded() && connectionDialog.isVisible()) {
            connectionDialog.hideDialog(getChildFragmentManager());
        }
    }

    /**
     * Finishing the mode runs onDestroyActionMode, which already clears the adapter. The count
     * check here covers the case where no mode was open. Each step is skipped when its object is
     * null, so the method can run before the view exists.
     */
    public void clearSelection() {
        if (actionMode != null) {
            actionMode.finish();
        }
        if (fileAdapter != null &&
                fileAdapter.getSelectedItemCount() > 0) {
            fileAdapter.clearSelection();
        }
        if (headerAdapter != null) {
            headerAdapter.refresh();
        }
    }

    public FileLocation getShowMode() {
        return showMode;
    }

    /**
     * Handles actions that start in the path header: show mode, new folder, copy name, and the
     * terminal paste and script paths.
     */
    private SftpItemActionListener createItemActionListener() {
        return new SftpItemActionListener() {
            // The button exists only once the dialog is shown, so it is bound from the show
            // listener.
            final void onDialogShow(final AlertDialog dialog, final EditText input, final String folderName, DialogInterface dialogInterface) {
                bindCreateButton(dialog, input, folderName);
            }

            private void bindCreateButton(final AlertDialog dialog, final EditText input, final String folderName) {
                // Replacing the positive button's click listener keeps the dialog open on an empty
                // name, showing the error on the field instead. Only a valid name dismisses it.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                        setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                                   if (TextUtils.isEmpty(input.getText())) {
                                                       input.setError(getString(R.string.sftp_error_dialog_empty_folder_name));
                                                   } else {
                                                       createFolder(input, folderName);
                                                       dialog.dismiss();
                                                   }
                                               }
                                           }
                        );
            }

            private void createFolder(EditText input, String folderName) {
                String defaultFolderName = getString(R.string.sftp_default_folder_name);
                String folder = !TextUtils.isEmpty(input.getText().toString()) ? input.getText().toString() : defaultFolderName;
                // Joins the header's folder and the typed name. For example, /home/u and new give
                // createFolder("/home/u/new"), and the result arrives in onFolderCreated.
                sftpController.createFolder(folderName.concat(java.io.File.separator).concat(folder));
                if (isAdded()) {
                    loadingDialog.showDialog(getChildFragmentManager());
                }
            }

            @Override
            public void onShowModeChanged(FileLocation filter) {
                // The selection and action mode end before the new filter relists, because the
                // listed rows will change.
                fileAdapter.clearSelection();
                if (actionMode != null) {
                    actionMode.finish();
                }
                setShowMode(filter);
            }

            @Override
            public void onPutPath(String path) {
                // Same shape as the action mode's put path: currentPath + separator + name,
                // escaped for the shell.
                String formatPath = currentPath + File.separator + path;
                path = escapePath(formatPath);
                putPath(path);
            }

            @Override
            public void onScriptPath(String path) {
                String finalPath = currentPath + File.separator + path;
                finalPath = escapePath(finalPath);
                showScriptDialog(finalPath);
            }

            @Override
            public void onCreateFolder(final String path) {
                LinearLayout dialogLayout = (LinearLayout) View.inflate(getActivity(), R.layout.edit_text_dialog, null);
                final EditText editTextDialog = (EditText) dialogLayout.findViewById(R.id.editTextDialog);
                editTextDialog.setHint(R.string.folder_name_hint);
                final AlertDialog dialog = dialogHelper.createNewFolderDialog(getActivity(), dialogLayout);
                dialog.setOnShowListener(dialogInterface -> onDialogShow(dialog, editTextDialog, path, dialogInterface));
                dialog.show();
            }

            @Override
            public void onCopyName(RemoteFile entry) {
                // Copies only the bare entry name, while the copy_path menu item copies the full
                // path.
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", entry.getName());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), getString(R.string.copy_finished), Toast.LENGTH_SHORT).show();
            }
        };
    }

    public SftpPathHeaderAdapter getHeaderAdapter() {
        return headerAdapter;
    }

    public boolean hostPickerBackPressed() {
        // Returns true only when a picker exists, hideChooser() returns false and no upward
        // navigation took place. Because of the short-circuit, navigation is tried only after
        // hideChooser() returns false.
        return hostPicker != null && !hostPicker.hideChooser() && !navigateUpIfNotTablet();
    }

    public boolean canPopHostPicker() {
        // Same as hostPickerBackPressed, but it can go up on tablets too.
        return hostPicker != null && !hostPicker.hideChooser() && !navigateUp();
    }

    public void dismissHostPicker() {
        if (hostPicker != null) {
            hostPicker.hideChooser();
        }
    }

    protected boolean navigateUpIfNotTablet() {
        // On tablets (R.bool.isTablet) this never navigates. Otherwise it goes up only when the
        // first row is a ".." folder or link. It stores ".." as pendingPath and asks for the
        // current path, so onCurrentPathReceived changes into currentPath/.. and the selection is
        // cleared.
        if (!super.getResources().getBoolean(R.bool.isTablet) &&
                fileAdapter != null && entries.size() > 0) {
            RemoteFile file = entries.get(0);
            if (file != null && file.getName().equals("..")
                    && (file.isDirectory() || file.isLink())) {
                pendingPath = file.getName();
                sftpController.requestCurrentPath();
                headerAdapter.refresh();
                clearSelection();
                fileAdapter.notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    protected boolean navigateUp() {
        // Moves to the parent folder the same way as navigateUpIfNotTablet, but without the tablet
        // check.
        if (fileAdapter != null && entries.size() > 0) {
            RemoteFile file = entries.get(0);
            if (file != null && file.getName().equals("..")
                    && (file.isDirectory() || file.isLink())) {
                pendingPath = file.getName();
                sftpController.requestCurrentPath();
                headerAdapter.refresh();
                clearSelection();
                fileAdapter.notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The first selected position is read before the switch, so this runs with at least one
        // row selected. Handled items end in mode.finish(), which clears the selection. The
        // permission item returns early when several rows are selected, leaving the mode open.
        final List<Integer> positions = fileAdapter.getSelectedItems();
        RemoteFile selected = fileAdapter.getEntry(positions.get(0));
        switch (item.getItemId()) {
            case R.id.permission:
                if (positions.size() != 1) {
                    return true;
                }
                if (selected != null) {
                    fileActions.editPermissions(this, selected);
                }
                break;
            case R.id.rename:
                fileActions.rename(this, selected.getName());
                break;
            case R.id.change_storage_class:
                if (selected != null) {
                    // The current class is fetched asynchronously. StorageClassRelay receives it
                    // together with the selected file.
                    getSftpController().getStorageClass(selected.getName(), new StorageClassRelay(this, selected));
                }
                break;
            case R.id.delete:
                dialogHelper.createInputDialog(this, R.string.sftp_delete_dialog_message, new DialogListClickRelay(this, positions), null, null);
                break;
            case R.id.copy_path:
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", currentPath + File.separator + selected.getName());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), getString(R.string.copy_finished), Toast.LENGTH_SHORT).show();
                break;
            case R.id.send:
                List<RemoteFile> files = new ArrayList<>();
                // A copy of the files is kept in selectedEntries, so that onSendFinished can send
                // them again while fileActions reports a pending send.
                for (Integer item2 : (List<Integer>) positions) {
                    files.add(fileAdapter.getEntry(item2));
                }
                selectedEntries.clear();
                selectedEntries.addAll(files);
                fileActions.sendFiles(this, files);
                break;
            case R.id.script_path:
                String formatPath = selected.getName();
                formatPath = currentPath + File.separator + formatPath;
                formatPath = escapePath(formatPath);
                showScriptDialog(formatPath);
                break;
            case R.id.put_path:
                formatPath = selected.getName();
                formatPath = currentPath + File.separator + formatPath;
                formatPath = escapePath(formatPath);
                putPath(formatPath);
                break;
            default:
                // Unknown items return false and leave the mode open.
                return false;
        }
        mode.finish();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 457) {
            resultReceived = true;
        } else if (requestCode == 9583) {
            // A host and a bucket are both read as a Host and passed to the same listener. A
            // result without either extra is ignored.
            if (data != null && data.hasExtra("host")) {
                hostPickerListener.onHostSelected((Host) data.getParcelableExtra("host"));
            } else if (data != null && data.hasExtra("bucket")) {
                hostPickerListener.onHostSelected((Host) data.getParcelableExtra("bucket"));
            }
        }
    }

    @Override
    public void onClick(int position, final AnimationCallback callback) {
        // In the action mode, a tap toggles the row, and removing the last selected row finishes
        // the mode. The ".." row is never toggled, only redrawn.
        if (inActionMode) {
            actionModePending = false;
            if (!isParentEntry(position)) {
                fileAdapter.toggleSelection(position);
                callback.animate(fileAdapter.isSelected(position), 300L);
                if (fileAdapter.getSelectedItemCount() == 0) {
                    actionMode.finish();
                } else {
                    actionMode.invalidate();
                }
            } else {
                fileAdapter.notifyItemChanged(position);
            }
        } else {
            // Outside the action mode, folders and links are entered through pendingPath and the
            // path request. Files are handed to fileActions.openFile.
            fileAdapter.setAnimationDuration(0L);
            RemoteFile tappedItem = fileAdapter.getEntry(position);
            if (tappedItem.isDirectory() || tappedItem.isLink()) {
                pendingPath = tappedItem.getName();
                sftpController.requestCurrentPath();
            } else {
                fileActions.openFile(this, tappedItem);
            }
            headerAdapter.refresh();
            fileAdapter.clearSelection();
            fileAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Marks the action mode open and fades the tab layout background over 200 ms. If widening
        // the bar fails, the error is printed and the mode still starts.
        inActionMode = true;
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.sftp_contextual_menu, menu);
        ThemeManager.setActionBarStyle(getActivity(), ThemeManager.ActionBarStyle.Selection);
        getActivity().findViewById(R.id.tabLayout).setBackgroundResource(R.drawable.tab_layout_background);
        TransitionDrawable transitionDrawable = (TransitionDrawable) getActivity().findViewById(R.id.tabLayout).getBackground();
        transitionDrawable.startTransition(200);
        try {
            fixActionModeWidth(mode);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        View view = inflater.inflate(R.layout.sftp_file_system_fragment, parent, false);
        // The picker takes hostPickerListener now, so setHostPickerListener must be called before
        // the view is created.
        hostPicker = new HostPickerView(getActivity(), getActivity().getSupportFragmentManager(), R.id.content_frame, BaseHostsFragment.ConnectionType.SFTP, hostPickerListener);
        hostPicker.attachTo((ViewGroup) view.findViewById(R.id.host_picker_root));
        hostPicker.setFormatter(new HostNameFormatter());
        view.findViewById(R.id.host_picker_root).setOnClickListener(new ViewClickRelay(this));
        initRecyclerView(view);
        initSwipeRefresh(view);
        // Reloads the show-hidden setting on every view creation, replacing any earlier
        // setShowMode value.
        updateShowHiddenMode();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fileAdapter != null) {
            // The adapter is released only if the view was ever created.
            fileAdapter.release();
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clears any leftover selection, restores the action bar style and reverses the tab fade
        // over 100 ms.
        inActionMode = false;
        if (fileAdapter.getSelectedItemCount() > 0) {
            fileAdapter.clearSelection();
            fileAdapter.notifyDataSetChanged();
        }
        ThemeManager.resetActionBarStyle(getActivity());
        TransitionDrawable transitionDrawable = (TransitionDrawable) getActivity().findViewById(R.id.tabLayout).getBackground();
        transitionDrawable.reverseTransition(100);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The title is the selected count. With connection id 0, rename is offered for a single
        // row and permissions are hidden; otherwise only permissions are offered, for a single
        // row. Storage class appears only for AwsSftpController with one row, and the terminal
        // paths appear only with one row and inTerminal.
        final int selectedCount = fileAdapter.getSelectedItemCount();
        mode.setTitle(Integer.toString(selectedCount));
        if (sftpController.getConnectionId() == 0) {
            menu.findItem(R.id.permission).setVisible(false);
            menu.findItem(R.id.rename).setVisible(selectedCount == 1);
        } else {
            menu.findItem(R.id.permission).setVisible(selectedCount == 1);
            menu.findItem(R.id.rename).setVisible(false);
        }
        if (sftpController instanceof AwsSftpController) {
            menu.findItem(R.id.change_storage_class).setVisible(selectedCount == 1);
        } else {
            menu.findItem(R.id.change_storage_class).setVisible(false);
        }
        menu.findItem(R.id.copy_path).setVisible(selectedCount == 1);
        menu.findItem(R.id.script_path).setVisible(selectedCount == 1 && inTerminal);
        menu.findItem(R.id.put_path).setVisible(selectedCount == 1 && inTerminal);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only resets the flag set by request 457.
        if (resultReceived) {
            resultReceived = false;
        }
    }

    @Override
    public void onStop() {
        // The selection and action mode are ended before the fragment stops, so the menu never
        // outlives the visible pane.
        clearSelection();
        super.onStop();
    }

}
