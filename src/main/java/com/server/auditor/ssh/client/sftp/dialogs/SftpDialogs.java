/*
 * Builds and shows the SFTP screen's alert dialogs: transfer errors, S3 storage class, S3 and SCP
 * transfer confirmation, file permissions with rename, text input prompts and SFTP settings. Most
 * methods inflate a layout, preselect controls from the file, the controller or shared
 * preferences, and return the user's choice through the listener passed in or by calling the
 * fragment's SFTP controller directly. An instance keeps state between calls: bindPermissionViews
 * binds the permission checkboxes and octal label that computePermissionBits later reads, and
 * showScpUriDialog stores the chosen connection and URI for getConnection and getRemoteUri. The
 * storage class flow runs from the dialog to StorageClassClickListener, the controller and
 * StorageClassSelectionCallback, then back to the caller's listener.
 */
package com.server.auditor.ssh.client.sftp.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.transport.common.files.RemoteFile;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.sftp.SftpConstants;
import com.server.auditor.ssh.client.sftp.fragments.SftpFileFragment;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;

import debug.log.DebugLogger;

import java.net.URI;

public class SftpDialogs {

    /**
     * Bound by bindPermissionViews for the permissions dialog being shown and read back by
     * computePermissionBits and PermissionCheckListener; opening another permissions dialog
     * rebinds them to the new views.
     */
    private TextView octalText;
    /**
     * Nine boxes, one for each rwx bit of owner, group and others; each maps to a fixed mask in
     * both bindPermissionViews and computePermissionBits, so the two must change together.
     */
    private CheckBox ownerRead, ownerWrite, ownerExec;
    private CheckBox groupRead, groupWrite, groupExec;
    private CheckBox otherRead, otherWrite, otherExec;
    /**
     * Preference key for the settings seek bar position; the stored value is an index into the
     * max_scp_size string array, not a size.
     */
    private String maxSizeKey = "Max_size_limit_scp";
    /**
     * Result of showScpUriDialog, together with remoteUri: both are cleared at the start of each
     * call and then set either while the dialog is built or when its positive button is pressed;
     * read through getConnection and getRemoteUri.
     */
    private Connection connection;
    private URI remoteUri;

    /**
     * Formats permission bits as an octal string without leading zeros, e.g. 420 gives "644" and 0
     * gives "0".
     */
    private String toOctal(int i) {
        return Integer.toOctalString(i);
    }

    /**
     * Chooses the error message in showTransferErrorDialog: remove picks the remove text, and any
     * other value picks the transfer text.
     */
    public enum TransferOperation {
        remove,
        transfer,
    }

    /**
     * Shows a non-cancelable error built from sftp_dialog_error_transfer with skip, skip all,
     * cancel and retry buttons. Every button first dismisses the dialog and then passes its own
     * View to clickListener, which tells the choice apart by that view. With a null context only
     * an error is logged, nothing is shown and clickListener is never called.
     */
    public void showTransferErrorDialog(Context context, final View.OnClickListener clickListener,
            final String srcObjName, final String dstObjName, TransferOperation operation) {
        if (context == null) {
            DebugLogger.error("showTransferErrorAlertDialog, context == null");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Not cancelable, so back presses and outside touches do nothing; the four buttons are
            // the only way out, and each of them reaches clickListener.
            builder.setTitle(R.string.sftp_error_dialog_title).setCancelable(false);
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.sftp_dialog_error_transfer, null);
            final Button btnSkip = (Button) view.findViewById(R.id.btnSkip);
            final Button btnSkipAll = (Button) view.findViewById(R.id.btnSkipAll);
            final Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
            final Button btnRetry = (Button) view.findViewById(R.id.btnRetry);
            builder.setView(view);
            if (operation == TransferOperation.remove) {
                // Both format strings receive the source name first and the destination name
                // second.
                builder.setMessage(context.getString(R.string.sftp_error_message_remove_file, srcObjName, dstObjName));
            } else {
                builder.setMessage(context.getString(R.string.sftp_error_message_transfer_file, srcObjName, dstObjName));
            }

            final AlertDialog dialog = builder.create();
            dialog.show();

            // One listener is shared by all four buttons; dismissing first means this dialog is
            // already closed when clickListener runs.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    clickListener.onClick(v);
                }
            };
            btnSkip.setOnClickListener(onClickListener);
            btnSkipAll.setOnClickListener(onClickListener);
            btnRetry.setOnClickListener(onClickListener);
            btnCancel.setOnClickListener(onClickListener);
        }
    }

    /**
     * Shows Standard, Standard-IA and Reduced Redundancy as radio buttons with the file's current
     * class preselected; any other class leaves all three unchecked, and Save then treats that as
     * Standard. Save goes through StorageClassClickListener to applyStorageClassChange, and Cancel
     * only dismisses.
     */
    public void showStorageClassDialog(final SftpFileFragment client,
                                       final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener,
                                       final RemoteFile file, final StorageClass storageClass) {
        AlertDialog.Builder a_builder = new AlertDialog.Builder(client.getActivity());
        a_builder.setTitle("Change storage class");
        LayoutInflater inflater = LayoutInflater.from(client.getActivity());
        View storage_view = inflater.inflate(R.layout.storage_class_layout, null);
        final RadioButton radioButtonStandard = (RadioButton) storage_view.findViewById(R.id.radio1);
        final RadioButton radioButtonInfrequent = (RadioButton) storage_view.findViewById(R.id.radio2);
        final RadioButton radioButtonReducedRedundancy = (RadioButton) storage_view.findViewById(R.id.radio3);
        switch (storageClass) {
            case Standard:
                radioButtonStandard.setChecked(true);
                break;
            case StandardInfrequentAccess:
                radioButtonInfrequent.setChecked(true);
                break;
            case ReducedRedundancy:
                radioButtonReducedRedundancy.setChecked(true);
                break;
        }
        a_builder.setView(storage_view);
        // The listener keeps the two non-Standard buttons and the original class so it can compare
        // the selection with that class on Save.
        a_builder.setPositiveButton(R.string.save, new StorageClassClickListener(radioButtonInfrequent, radioButtonReducedRedundancy,
                storageClass, client, file, clickListener));
        a_builder.setNegativeButton(R.string.cancel, null);
        a_builder.show();
    }

    /**
     * Used by CancelForwardingClickListener so that a button press reports the same onCancel as
     * backing out of the dialog; the button index is not passed on.
     */
    final static void invokeCancelListener(DialogInterface.OnCancelListener cancelListener, DialogInterface dialog, int which) {
        cancelListener.onCancel(dialog);
    }

    /**
     * Used by StorageClassSelectionCallback once the controller reports the change; clickListener
     * receives the dialog and button index saved when Save was pressed.
     */
    final static void invokeClickListener(DialogInterface.OnClickListener clickListener, DialogInterface dialog, int which, StorageClass storageClass) {
        clickListener.onClick(dialog, which);
    }

    /**
     * Derives the chosen class from the two non-Standard radio buttons and falls back to Standard
     * when neither is checked. Example: the original class is ReducedRedundancy and the user
     * checks Standard; newStorageClass stays Standard, which differs, so changeStorageClass runs,
     * and the caller's clickListener fires only later, when the controller calls the callback. If
     * the selection is unchanged, no request is made and clickListener is never called.
     */
    final static void applyStorageClassChange(RadioButton radioButtonInfrequent, RadioButton radioButtonReducedRedundancy, StorageClass storageClass, final SftpFileFragment client, final RemoteFile file, DialogInterface.OnClickListener clickListener,
                                              DialogInterface dialog, int which) {
        StorageClass newStorageClass = StorageClass.Standard;
        if (radioButtonInfrequent.isChecked()) {
            newStorageClass = StorageClass.StandardInfrequentAccess;
        } else if (radioButtonReducedRedundancy.isChecked()) {
            newStorageClass = StorageClass.ReducedRedundancy;
        }
        // Only ask the controller when the selection actually changed
        if (!newStorageClass.equals(storageClass)) {
            client.getSftpController().changeStorageClass(file.getPath(), newStorageClass, new StorageClassSelectionCallback(clickListener, dialog, which));
        }
        // Dismisses whether or not a request was made; the callback keeps its own reference to
        // this dialog for when the change completes.
        dialog.dismiss();
    }

    /**
     * Asks whether to copy through the device. Yes goes to clickListener, while Cancel, a back
     * press and an outside touch all end in cancelListener, so the caller handles a single cancel
     * path.
     */
    public void showAwsS3ConfirmDialog(final SftpFileFragment client,
                                       final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener,
                                       final SftpFileFragment notCurrentClient) {
        String message = client.getString(R.string.sftp_aws_s3_dialog_message);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(client.getActivity());
        alertDialogBuilder
                .setTitle(R.string.sftp_scp_dialog_title)
                .setMessage(message)
                .setPositiveButton("Yes, via device.", clickListener)
                .setNegativeButton(android.R.string.cancel, new CancelForwardingClickListener(cancelListener))
                .setOnCancelListener(cancelListener)
                .show();
    }

    /**
     * Shows the path, owner, group and rwx boxes of one file. Save first applies the mode built
     * from the boxes, then renames the file from its path to whatever the name field holds; both
     * calls use the original path, so the permissions are set before the path can change.
     */
    public void showPermissionsDialog(final SftpFileFragment client, final RemoteFile file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(client.getActivity());
        builder.setTitle(R.string.permissions_title);
        LayoutInflater inflater = (LayoutInflater) client.getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.permissions_dialog_table, null);
        final EditText file_name = (EditText) view.findViewById(R.id.file_name);
        // The field is prefilled with the full path, so the rename target is a full path as well;
        // leaving the field as it is passes the same path to rename.
        file_name.setText(file.getPath());
        // Must run before Save can be pressed, because it binds the checkbox fields that
        // computePermissionBits reads.
        bindPermissionViews(client, view, file);
        view.requestFocus();
        builder.setView(view);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final int permBits = computePermissionBits();
                client.getSftpController().setPermissions(file.getPath(), permBits);
                client.getSftpController().rename(file.getPath(), file_name.getText().toString());
            }

        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Fills the permission views and stores the label and checkboxes in instance fields. Owner and
     * group come from getAttributes(1): when it splits on single spaces into exactly three tokens,
     * the second and third tokens are shown; any other count hides the ownership table.
     */
    private void bindPermissionViews(final SftpFileFragment client, final View view, final RemoteFile file) {
        TextView ownerText = (TextView) view.findViewById(R.id.owner_text);
        TextView ownerGroupText = (TextView) view.findViewById(R.id.owner_group_text);
        octalText = (TextView) view.findViewById(R.id.octal_text);
        TableLayout ownershiptab = (TableLayout) view.findViewById(R.id.ownership_layout);

        // Example: "x u g" gives owner u and group g, while "u g" has only two tokens and hides
        // the table.
        String owner = file.getAttributes(1).split(" ").length == 3 ? file.getAttributes(1).split(" ")[1] : null;
        String groupOwner = file.getAttributes(1).split(" ").length == 3 ? file.getAttributes(1).split(" ")[2] : null;
        if (owner != null) {
            ownerText.setText(owner);
            ownerGroupText.setText(groupOwner);
        } else {
            ownershiptab.setVisibility(View.GONE);
        }

        ownerRead = (CheckBox) view.findViewById(R.id.CheckBoxReadO);
        groupRead = (CheckBox) view.findViewById(R.id.CheckBoxReadR);
        otherRead = (CheckBox) view.findViewById(R.id.CheckBoxReadA);
        ownerWrite = (CheckBox) view.findViewById(R.id.checkBoxWriteO);
        groupWrite = (CheckBox) view.findViewById(R.id.checkBoxWriteR);
        otherWrite = (CheckBox) view.findViewById(R.id.checkBoxWriteA);
        ownerExec = (CheckBox) view.findViewById(R.id.CheckBoxExeO);
        groupExec = (CheckBox) view.findViewById(R.id.CheckBoxExeR);
        otherExec = (CheckBox) view.findViewById(R.id.CheckBoxExeA);

        // When the controller reports uid 0, the group and other boxes are disabled, leaving only
        // the owner boxes editable; the disabled boxes still show the current bits.
        if (client.getSftpController().getUid() == 0L)
        {
            groupRead.setEnabled(false);
            otherRead.setEnabled(false);

            groupWrite.setEnabled(false);
            otherWrite.setEnabled(false);

            groupExec.setEnabled(false);
            otherExec.setEnabled(false);
        }

        // Unix mode bits: 0x100, 0x80 and 0x40 are owner read, write and execute, 0x20, 0x10 and
        // 0x8 are the same for group, and 0x4, 0x2 and 0x1 for others. Example: rw-r--r-- is 0x1A4
        // = 420, shown as "644".
        int permBits = file.getPermissions();

        ownerRead.setChecked((permBits & 0x100) != 0);
        ownerWrite.setChecked((permBits & 0x80) != 0);
        groupRead.setChecked((permBits & 0x20) != 0);
        groupWrite.setChecked((permBits & 0x10) != 0);
        otherRead.setChecked((permBits & 0x4) != 0);
        otherWrite.setChecked((permBits & 0x2) != 0);
        otherExec.setChecked((permBits & 0x1) != 0);
        ownerExec.setChecked((permBits & 0x40) != 0);
        groupExec.setChecked((permBits & 0x8) != 0);

        // The boxes are set before the listener is attached, so loading the initial state does not
        // recompute the label; one listener instance serves all nine boxes.
        PermissionCheckListener listener = new PermissionCheckListener();
        ownerRead.setOnCheckedChangeListener(listener);
        ownerWrite.setOnCheckedChangeListener(listener);

        groupRead.setOnCheckedChangeListener(listener);
        groupWrite.setOnCheckedChangeListener(listener);

        otherRead.setOnCheckedChangeListener(listener);
        otherWrite.setOnCheckedChangeListener(listener);
        otherExec.setOnCheckedChangeListener(listener);

        ownerExec.setOnCheckedChangeListener(listener);
        groupExec.setOnCheckedChangeListener(listener);

        // Masking with 0777 keeps only the nine rwx bits, so higher bits returned by
        // getPermissions do not appear in the label.
        octalText.setText(toOctal(permBits & 0777));
    }

    /**
     * Recomputes the whole mode from all nine boxes on every toggle instead of flipping one bit,
     * so the label always matches the boxes.
     */
    private class PermissionCheckListener implements CompoundButton.OnCheckedChangeListener {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int permBits = computePermissionBits();
            octalText.setText(toOctal(permBits));
        }
    }

    /**
     * Adds the mask of each checked box; the masks do not overlap, so the sum equals a bitwise OR
     * and ranges from 0 to 0x1FF ("777"). The checkbox fields are null until bindPermissionViews
     * has run.
     */
    private int computePermissionBits() {
        int permBits = 0;
        permBits += ownerRead.isChecked() ? 0x100 : 0;
        permBits += groupRead.isChecked() ? 0x020 : 0;
        permBits += otherRead.isChecked() ? 0x004 : 0;

        permBits += ownerWrite.isChecked() ? 0x80 : 0;
        permBits += groupWrite.isChecked() ? 0x10 : 0;
        permBits += otherWrite.isChecked() ? 0x2 : 0;

        permBits += ownerExec.isChecked() ? 0x40 : 0;
        permBits += groupExec.isChecked() ? 0x8 : 0;
        permBits += otherExec.isChecked() ? 0x1 : 0;
        return permBits;
    }

    /**
     * Returned without being shown; neither button has a listener, so pressing either one only
     * dismisses the dialog.
     */
    public AlertDialog createNewFolderDialog(Context context, View layout) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.sftp_new_folder_dialog_tile);
        alertDialogBuilder.setPositiveButton(R.string.ok, null);
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.setView(layout);
        return alertDialogBuilder.create();
    }

    /**
     * Builds and shows one of six dialogs chosen by the string resource id in res; any other id
     * throws IllegalArgumentException before anything is shown. filename is used only by the
     * rename and new-folder cases, and layout by those two plus the script and local-temp cases.
     * The shown dialog is returned.
     */
    public Dialog createInputDialog(SftpFileFragment context, int res, final DialogInterface.OnClickListener clickListener, final EditText filename, View layout) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context.getActivity());
        AlertDialog created = null;
        switch (res) {
            case (R.string.sftp_rename_dialog_title): {
                alertDialogBuilder
                        .setTitle(R.string.sftp_rename_dialog_title);
                alertDialogBuilder.setView(layout);
                alertDialogBuilder.setPositiveButton(R.string.ok, clickListener)
                        .setNegativeButton(R.string.cancel, null);
                // Created inside the case so the Done-key listener below can pass the real dialog
                // to clickListener; created is then reused rather than a second dialog being
                // built.
                final AlertDialog alertDialog = alertDialogBuilder.create();
                created = alertDialog;
                filename.setSingleLine();
                filename.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
                filename.setImeOptions(EditorInfo.IME_ACTION_DONE);
                filename.setInputType(InputType.TYPE_CLASS_TEXT);
                // The keyboard Done key acts as OK: clickListener receives BUTTON_POSITIVE, but
                // the dialog is not dismissed here. Returning false leaves the event to the
                // default handling.
                filename.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            clickListener.onClick(alertDialog, DialogInterface.BUTTON_POSITIVE);
                        }
                        return false;
                    }
                });
                filename.setHint(R.string.hint_name);
                break;
            }
            // Same wiring as rename; only the title and the hint differ.
            case (R.string.sftp_new_folder_dialog_tile): {
                alertDialogBuilder
                        .setTitle(R.string.sftp_new_folder_dialog_tile);
                alertDialogBuilder.setView(layout);
                alertDialogBuilder.setPositiveButton(R.string.ok, clickListener)
                        .setNegativeButton(R.string.cancel, null);
                final AlertDialog alertDialog = alertDialogBuilder.create();
                created = alertDialog;
                filename.setSingleLine();
                filename.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
                filename.setImeOptions(EditorInfo.IME_ACTION_DONE);
                filename.setInputType(InputType.TYPE_CLASS_TEXT);
                filename.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            clickListener.onClick(alertDialog, DialogInterface.BUTTON_POSITIVE);
                        }
                        return false;
                    }
                });
                filename.setHint(R.string.folder_name_hint);
                break;
            }
            case (R.string.script): {
                alertDialogBuilder.setTitle(R.string.script);
                alertDialogBuilder.setView(layout);
                // Both buttons go to clickListener, which must check which to tell Put from
                // Cancel.
                alertDialogBuilder.setPositiveButton(R.string.put, clickListener).setNegativeButton(R.string.cancel, clickListener);
                break;
            }
            case (R.string.sftp_delete_dialog_message): {
                alertDialogBuilder.setIcon(R.drawable.ic_warning_grey600_36dp);
                alertDialogBuilder.setTitle(R.string.default_dialog_alert_title).setMessage(R.string.sftp_delete_dialog_message);
                alertDialogBuilder.setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, null);
                break;
            }
            case (R.string.sftp_remote_file_action_title): {
                alertDialogBuilder.setTitle(R.string.sftp_remote_file_action_title);
                alertDialogBuilder.setMessage(R.string.sftp_remote_file_action_message);
                alertDialogBuilder.setPositiveButton(R.string.sftp_positive_button_text, clickListener).setNegativeButton(R.string.cancel, null);
                break;
            }
            case (R.string.sftp_local_temp_file_action): {
                // No buttons and not cancelable, so the dialog closes only through the returned
                // Dialog or through controls inside layout.
                alertDialogBuilder.setTitle(R.string.default_dialog_alert_title).setMessage(R.string.sftp_local_temp_file_action).setView(layout).setCancelable(false);
                break;
            }
            default:
                throw new IllegalArgumentException("'int res' param has no diclaration");
        }
        // The rename and new-folder cases have already created their dialog; every other case
        // builds it here.
        final Dialog dialog = created != null ? created : alertDialogBuilder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Null until showScpUriDialog has chosen a side.
     */
    public URI getRemoteUri() {
        return remoteUri;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Chooses which of the two fragments' connections an SCP transfer uses and stores it in
     * connection and remoteUri. When both controllers have a connection, the choice is automatic
     * in this order: the URI the TerminalActivity was opened with, if it matches a side; the
     * shared URI, when both sides use the same one; then the first side that has a session. Only
     * when none of these applies does the radio group stay visible, and the choice is then made
     * when the positive button is pressed.
     */
    public void showScpUriDialog(final SftpFileFragment context, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener, final SftpFileFragment notContext) {
        String message = context.getString(R.string.sftp_scp_dialog_message);
        View v = View.inflate(context.getActivity(), R.layout.sftp_dialog_scp, null);
        ((TextView) v.findViewById(R.id.textViewMessage)).setText(message);
        final RadioButton buttonUri1 = (RadioButton) v.findViewById(R.id.radioFirstUri);
        final RadioButton buttonUri2 = (RadioButton) v.findViewById(R.id.radioSecondUri);
        boolean uriAvailable = false;
        // Cleared on every call so a choice from an earlier dialog cannot carry over into this
        // one.
        remoteUri = null;
        connection = null;
        // Both controllers need a connection; without one, nothing is preselected and any button
        // press is reported as negative.
        if (context.getSftpController().getConnection() != null && notContext.getSftpController().getConnection() != null) {
            uriAvailable = true;
        }

        final boolean available = uriAvailable;
        if (available) { //if uri available
            // The radio labels show the authority part of each connection's URI.
            buttonUri1.setText(context.getSftpController().getConnection().getUri().getAuthority());
            buttonUri2.setText(notContext.getSftpController().getConnection().getUri().getAuthority());

            // NO_URI marks that no open-to URI exists; it stays unchanged when the activity is not
            // a TerminalActivity.
            URI openUri = SftpConstants.NO_URI;
            if (context.getActivity() instanceof TerminalActivity)
                openUri = ((TerminalActivity) context.getActivity()).getOpenUri();
            if (!openUri.equals(SftpConstants.NO_URI)) { //if openTo works
                if (openUri.equals(context.getSftpController().getConnection().getUri())) { //if open to matches context uri
                    // Once a side is fixed, the container two levels above the first radio button
                    // is hidden, since no choice is left to make.
                    this.connection = context.getSftpController().getConnection();
                    remoteUri = openUri;
                    ((View) buttonUri1.getParent().getParent()).setVisibility(View.GONE);
                } else if (openUri.equals(notContext.getSftpController().getConnection().getUri())) {
                    this.connection = notContext.getSftpController().getConnection();
                    remoteUri = openUri;
                    ((View) buttonUri1.getParent().getParent()).setVisibility(View.GONE);
                }
            }
            // Runs even after an open-to match; when both sides share one URI, it sets the
            // connection to the first side with that same URI.
            if (context.getSftpController().getConnection().getUri().equals(notContext.getSftpController().getConnection().getUri())) {
                this.connection = context.getSftpController().getConnection();
                remoteUri = context.getSftpController().getConnection().getUri();
                ((View) buttonUri1.getParent().getParent()).setVisibility(View.GONE);
            }
            // Still undecided: pick the side that has a session
            if (remoteUri == null) {
                // When both sides have a session, the first side wins.
                if (context.getSftpController().getSession() != null) {
                    this.connection = context.getSftpController().getConnection();
                    remoteUri = context.getSftpController().getConnection().getUri();
                    ((View) buttonUri1.getParent().getParent()).setVisibility(View.GONE);

                } else if (notContext.getSftpController().getSession() != null) {
                    this.connection = notContext.getSftpController().getConnection();
                    remoteUri = notContext.getSftpController().getConnection().getUri();
                    ((View) buttonUri1.getParent().getParent()).setVisibility(View.GONE);
                }
            }
        }

        // Shared by both buttons. Positive fills in the radio choice only if nothing was decided
        // earlier, and negative keeps any earlier decision; clickListener then receives the real
        // button. When no connection pair was available, every press is reported as
        // BUTTON_NEGATIVE.
        DialogInterface.OnClickListener dualListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (available) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            if (remoteUri == null) {
                                // An unchecked first button selects the second side, including
                                // when neither radio button is checked.
                                if (buttonUri1.isChecked()) {
                                    remoteUri = context.getSftpController().getConnection().getUri();
                                    connection = context.getSftpController().getConnection();
                                } else {
                                    remoteUri = notContext.getSftpController().getConnection().getUri();
                                    connection = notContext.getSftpController().getConnection();
                                }
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                    clickListener.onClick(dialog, which);
                } else {
                    clickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE); // because we don't have a uri to send or make a request
                }
            }
        };
        // A back press or outside touch goes to cancelListener, not clickListener; connection and
        // remoteUri may already hold an automatic choice at that point.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context.getActivity());
        alertDialogBuilder
                .setTitle(R.string.sftp_scp_dialog_title).setView(v)
                .setPositiveButton(R.string.sftp_scp_positive_button_text, dualListener)
                .setNegativeButton(R.string.sftp_scp_negative_button_text, dualListener)
                .setOnCancelListener(cancelListener)
                .show();
    }

    /**
     * Shows the hidden-files, extra-info and maximum SCP size settings read from default shared
     * preferences; a null context shows nothing. The size is saved as soon as the seek bar is
     * released, whether or not the dialog is confirmed afterwards; the two checkboxes are saved
     * only on OK, and listener runs only when at least one of them changed.
     */
    public void showSettingsDialog(final Context context, final DialogInterface.OnClickListener listener) {
        if (context != null) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            AlertDialog.Builder adb = new AlertDialog.Builder(context);
            adb.setTitle(R.string.preferences);
            adb.setCancelable(true);
            LayoutInflater inflater = LayoutInflater.from(context);
            View settingsView = inflater.inflate(R.layout.sftp_settings, null);
            adb.setView(settingsView);
            final CheckBox hiddenFiles = (CheckBox) settingsView.findViewById(R.id.checkBox_hide_files);
            final CheckBox moreInfoFiles = (CheckBox) settingsView.findViewById(R.id.checkBox_hide_info);
            hiddenFiles.setChecked(preferences.getBoolean("show_hidden_settings", true));
            moreInfoFiles.setChecked(preferences.getBoolean("more_info_for_files", true));

            // The seek bar position is an index into this array, from 0 to data.length - 1, and
            // the label shows the entry at that index.
            final String[] data = context.getResources().getStringArray(R.array.max_scp_size);
            final TextView textViewProgress = (TextView) settingsView.findViewById(R.id.textViewMaxSize);
            SeekBar sizeSeekBar = (SeekBar) settingsView.findViewById(R.id.seekBarMaxSize);
            sizeSeekBar.setMax(data.length - 1);
            sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    textViewProgress.setText(data[progress]);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // commit() writes synchronously on the calling thread, unlike the apply() used
                    // for the checkboxes.
                    preferences.edit().putInt(maxSizeKey, seekBar.getProgress()).commit();
                }
            });
            // The default index is the middle entry: for 5 entries, 5 / 2 = 2. setProgress fires
            // onProgressChanged only when the value changes, so the next line also sets the label
            // directly, which covers a stored index equal to the current position, such as 0.
            sizeSeekBar.setProgress(preferences.getInt(maxSizeKey, (data.length) / 2));
            textViewProgress.setText(data[preferences.getInt(maxSizeKey, data.length / 2)]);
            adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Compares against the stored values using the same true defaults as when
                    // loading, so unchanged boxes neither write nor notify.
                    if (preferences.getBoolean("show_hidden_settings", true) != hiddenFiles.isChecked() ||
                            preferences.getBoolean("more_info_for_files", true) != moreInfoFiles.isChecked()) {
                        preferences.edit().putBoolean("show_hidden_settings", hiddenFiles.isChecked()).
                                putBoolean("more_info_for_files", moreInfoFiles.isChecked()).apply();
                        listener.onClick(dialog, which);
                    }
                }
            });
            adb.setNegativeButton(R.string.cancel, null);
            adb.create().show();
        }
    }
}
