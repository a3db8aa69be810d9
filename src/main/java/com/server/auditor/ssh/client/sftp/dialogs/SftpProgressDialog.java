/*
 * A DialogFragment that is shown and hidden through showDialog and hideDialog, which track a shown
 * flag so that repeated calls do nothing. The message and the cancel button are set from the
 * arguments when the view is made.
 */
package com.server.auditor.ssh.client.sftp.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

/**
 * A pane's wait dialog: "loading", or, with the arguments "Uri" (and "Cancelable"), "connecting
 * to" that address with a cancel button that tells the operation listener.
 */
public class SftpProgressDialog extends DialogFragment {

    public interface SftpOperationListener {
        void onConfirmed();
    }

    private SftpOperationListener operationListener;
    /**
     * Stays in step with the fragment manager because both transactions commit at once.
     */
    private boolean shown;

    public void setOperationListener(SftpOperationListener operationListener) {
        this.operationListener = operationListener;
    }

    /** Shows the dialog at once; a shown dialog stays as it is. */
    public void showDialog(FragmentManager fragmentManager) {
        if (!shown) {
            shown = true;
            // commitNow applies the add before returning, so a second showDialog already sees
            // shown and never adds the same fragment twice. Allowing state loss lets the add run
            // even after the activity has saved its state.
            fragmentManager.beginTransaction().add(this, "sftp_progress").commitNowAllowingStateLoss();
        }
    }

    public void hideDialog(FragmentManager fragmentManager) {
        if (shown) {
            shown = false;
            fragmentManager.beginTransaction().remove(this).commitNowAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sftp_progress_dialog, container, false);
        Bundle args = getArguments();
        TextView message = (TextView) view.findViewById(R.id.sftp_progress_message);
        if (args != null && args.containsKey("Uri")) {
            message.setText(getString(R.string.progressdialog_connecting, args.getString("Uri")));
        }
        View cancel = view.findViewById(R.id.sftp_progress_cancel);
        // The cancel button only calls the listener; closing the dialog is left to hideDialog.
        cancel.setVisibility(args != null && args.getBoolean("Cancelable") ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(v -> {
            if (operationListener != null) {
                operationListener.onConfirmed();
            }
        });
        // Back presses and outside touches don't close it, so it goes away only through
        // hideDialog.
        setCancelable(false);
        return view;
    }
}
