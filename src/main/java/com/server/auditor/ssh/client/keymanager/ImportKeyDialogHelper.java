/*
 * Runs the SSH key import flow through a chain of Android dialogs. showImportDialog lets the user
 * choose between a file chooser activity and a storage search, and its OK button goes through
 * ImportWayClickListener to onImportWaySelected. startKeySearch runs a KeySearchTask whose
 * SearchResultCallback calls onSearchFinished, which shows a multi-choice list of the files found.
 * MultiChoiceClickListener keeps a shared checkedKeys list in step with the ticks, and
 * KeyChoiceConfirmListener hands that list to onKeysChosen. One chosen key opens the edit screen
 * for review; several are parsed and posted directly, followed by a refresh broadcast and a full
 * sync.
 */
package com.server.auditor.ssh.client.keymanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshKeyApiAdapter;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.utils.dialogs.LoginProgressDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImportKeyDialogHelper {

    /**
     * Receives the search choice; it must be set with setSmartSearchListener before the user
     * confirms the second import way, since onImportWaySelected calls it directly.
     */
    public interface SmartSearchListener {
        void onSmartSearch();
    }

    private final Fragment fragment;
    private Context context;
    private SmartSearchListener smartSearchListener;
    /**
     * Selected import way: 0 for the file chooser, 1 for search. It is never reset, so a reopened
     * dialog preselects the last choice made on this instance.
     */
    private int importWayIndex = 0;

    /**
     * fragment may be null, but then context must be an Activity, because onImportWaySelected
     * casts it to start the chooser.
     */
    public ImportKeyDialogHelper(Context context, Fragment fragment) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        this.context = context;
        this.fragment = fragment;
    }

    /**
     * Static target for DismissClickListener; which is not used.
     */
    static final void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The progress dialog goes to the callback along with the fragment, so it can be dismissed
     * when results arrive.
     */
    public static void startKeySearch(Fragment fragment) {
        final LoginProgressDialog progressDialog = new LoginProgressDialog(fragment.getActivity(), fragment.getString(R.string.searching_progress_dialog_message));
        progressDialog.show();
        KeySearchTask searchTask = new KeySearchTask();
        searchTask.setCallback(new SearchResultCallback(fragment, progressDialog));
        searchTask.start();
    }

    /**
     * Does nothing unless the fragment is still attached, because getActivity and getString need a
     * host; the progress dialog is not dismissed in that case.
     */
    static final void onSearchFinished(Fragment fragment, LoginProgressDialog progressDialog, List files) {
        if (fragment.isAdded()) {
            progressDialog.dismiss();
            showKeyChoiceDialog(fragment, files);
        }
    }

    /**
     * An empty result shows a toast and no dialog. checkedItems starts all false, and the one
     * checkedKeys list is shared by the listener that fills it and the OK listener that reads it,
     * so ticks reach onKeysChosen.
     */
    private static void showKeyChoiceDialog(Fragment fragment, List<String> files) {
        if (!showToastIfEmpty(fragment.getActivity(), files)) {
            AlertDialog.Builder itemsAlertDialogBuilder = new AlertDialog.Builder(fragment.getActivity());
            itemsAlertDialogBuilder.setTitle(fragment.getString(R.string.dialog_choose_key));
            boolean[] checkedItems = new boolean[files.size()];
            CharSequence[] items = files.toArray(new CharSequence[files.size()]);
            final ArrayList<String> checkedKeys = new ArrayList<>();
            itemsAlertDialogBuilder.setMultiChoiceItems(items, checkedItems, new MultiChoiceClickListener(checkedKeys, files))
               .setNegativeButton(R.string.cancel, DismissClickListener.DISMISS_LISTENER)
               .setPositiveButton(R.string.ok, new KeyChoiceConfirmListener(checkedKeys, fragment));
            AlertDialog itemsAlertDialog = itemsAlertDialogBuilder.create();
            itemsAlertDialog.show();
        }
    }

    /**
     * Dismisses first, then does nothing if no entry was ticked. Each entry is a string handed to
     * KeyFileParser.parse, and one key is opened in SshKeyManagerChangeActivity with action
     * import, returning to the fragment under request code 1105.
     */
    static final void onKeysChosen(List checkedKeys, Fragment fragment, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (!checkedKeys.isEmpty()) {
            KeyFileParser parser = new KeyFileParser();
            if (checkedKeys.size() == 1) {
                // Single import
                try {
                    // A parse or launch failure is logged and shown as a toast, and nothing is
                    // saved.
                    SshKeyDBModel sshKeyModel = parser.parse((String) checkedKeys.get(0));
                    Intent intent = new Intent(fragment.getActivity(), SshKeyManagerChangeActivity.class);
                    intent.setAction("import");
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("ssh_key_extra", sshKeyModel);
                    intent.putExtras(bundle);
                    fragment.startActivityForResult(intent, 1105);
                } catch (Throwable e) {
                    ThrowableExtension.printStackTrace(e);
                    Crashlytics.logException(e);
                    Toast.makeText(fragment.getActivity(), fragment.getString(R.string.import_failed), Toast.LENGTH_LONG).show();
                }
            } else {
                // Multiple import
                for (String selectedKeyName : (List<String>) checkedKeys) {
                    // Each key has its own try, so an unreadable file skips only that key. A key
                    // whose label already exists locally is skipped without being overwritten.
                    try {
                        SshKeyDBModel key = parser.parse(selectedKeyName);

                        // Same pattern the edit screen uses when it saves a key.
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date data = new Date();
                        String currentTime = df.format(data);
                        key.setDateTime(currentTime);

                        SshKeyDBAdapter sshKeyDBAdapter = AppComponent.getInstance().getSshKeyDBAdapter();
                        boolean isKeyExist = sshKeyDBAdapter.isSshKeyExists(key.getLabel());
                        if (!isKeyExist) {
                            SshKeyApiAdapter sshKeyApiAdapter = AppComponent.getInstance().getSshKeyApiAdapter();
                            sshKeyApiAdapter.postItem(key);
                        }

                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }

                // Sent once after the loop, even if every key failed or was skipped, so key lists
                // reload; a full sync is then started.
                Intent intent2 = new Intent("com.valmenex.gloria.SA_REFRESH_SSH_KEYS");
                LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(intent2);
                AppComponent.getInstance().getSyncServiceHelper().startFullSync();
            }
        }
    }

    /**
     * Adds or removes the name at position which in files. Unticking a name that is not in the
     * list does nothing, and remove drops only the first equal entry.
     */
    static final void onKeyCheckedChanged(List checkedKeys, List files, DialogInterface dialog, int which, boolean isChecked) {
        if (isChecked) {
            checkedKeys.add(files.get(which));
        } else if (checkedKeys.contains(files.get(which))) {
            checkedKeys.remove(files.get(which));
        }
    }

    /**
     * Returns true when it showed the empty-list toast, which tells the caller to skip the dialog.
     */
    private static boolean showToastIfEmpty(Context context, List<String> fileList) {
        if (fileList.isEmpty()) {
            Toast.makeText(context, context.getString(R.string.list_ssh_key_file_name_is_empty), Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount is treated as unavailable.
     */
    private boolean isSdCardMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * If storage is not mounted, it sends an analytics event, shows a toast and stops; otherwise
     * it offers the two import ways.
     */
    public void showImportDialog() {
        if (!isSdCardMounted()) {
            Analytics.getInstance().sendLabeledTiming("Import Dialog Util", "Dialog Choose Way",
                    "No sd card error",0l);
            Toast.makeText(context, context.getString(R.string.sd_card_not_available), Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.dialog_import_way));
        CharSequence[] items = new CharSequence[]{
                context.getString(R.string.import_file_manager),
                context.getString(R.string.import_search_sd_card),
        };
        // Only records the tapped row; the action waits for OK.
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                importWayIndex = which;
            }
        };

        builder.setSingleChoiceItems(items, importWayIndex, clickListener);
        builder.setPositiveButton(R.string.ok, new ImportWayClickListener(this));
        // A null listener means cancel just closes the dialog.
        builder.setNegativeButton(R.string.cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void setSmartSearchListener(SmartSearchListener listener) {
        smartSearchListener = listener;
    }

    /**
     * Branches on the stored importWayIndex, not on which, because which here is the OK button id.
     * Request code 12 goes to the fragment when there is one, and otherwise to the hosting
     * activity.
     */
    final void onImportWaySelected(DialogInterface dialog, int which) {
        if (importWayIndex == 0) {
            Analytics.getInstance().sendLabeledTiming("Keychain", "Key Imported",
                    "from SD-card (File Manager)", 0l);
            Intent intent = new Intent(context, SshKeyChooserActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            if (fragment == null) {
                Activity activity = (Activity) context;
                activity.startActivityForResult(intent, 12);
            } else {
                fragment.startActivityForResult(intent, 12);
            }
        } else if (importWayIndex == 1) {
            Analytics.getInstance().sendLabeledTiming("Keychain", "Key Imported",
                    "from SD-card (Smart Search)", 0l);
            smartSearchListener.onSmartSearch();
        }
    }
}
