/*
 * setCurrentCharset and setDefaultCharset are called before show. onCreateDialog then builds the
 * list, and a click reports the choice through the listener and closes the dialog.
 */
package com.server.auditor.ssh.client.fragments.hostedit.charset;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostedit.chooser.CharsetPicker;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks for a charset: the inherited default first (chosen as an empty charset), then every charset
 * the platform has.
 */
public class CharsetFragment extends DialogFragment {

    private String currentCharset;
    private String defaultCharset;
    private CharsetPicker.CharsetSelectionListener<String> listener;

    public void setCurrentCharset(String charset, CharsetPicker.CharsetSelectionListener<String> listener) {
        this.currentCharset = charset;
        this.listener = listener;
    }

    public void setDefaultCharset(String defaultCharset) {
        this.defaultCharset = defaultCharset;
    }

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, "charset");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<String> charsets = new ArrayList<>();
        // Row 0 is a label built around the default's name, not a charset name, which is why a
        // click on it reports an empty string.
        charsets.add(getString(R.string.editor_default_value, defaultCharset));
        charsets.addAll(Charset.availableCharsets().keySet());
        // A null or empty current charset checks the default row. Otherwise indexOf gives its
        // position, one more than its place among the platform names, or -1 when the name isn't
        // listed, which leaves no row checked.
        int checked = currentCharset == null || currentCharset.isEmpty() ? 0 : charsets.indexOf(currentCharset);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.editor_charset)
                .setSingleChoiceItems(charsets.toArray(new String[0]), checked, (dialog, which) -> {
                    listener.onSelected(which == 0 ? "" : charsets.get(which));
                    dialog.dismiss();
                })
                .create();
    }
}
