/*
 * Shows two text fields for one environment variable, prefilled from the JSON given to
 * newInstance, and on save hands a name-value Pair to the listener before popping the back stack.
 * setListener must be called before the user can save, since save uses the listener without a
 * check. The JSON travels in the arguments under "pair" and is read in onViewReady, after
 * onCreateView has found the two fields.
 */
package com.server.auditor.ssh.client.fragments.environment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostedit.EditorMenuFragment;

/**
 * Asks for an environment variable's name and value (filled in when one is edited); save hands
 * the pair to the listener and goes back. A name is required.
 */
public class PairDialogs extends EditorMenuFragment {

    public interface PairSelectionListener {
        void onPairSelected(Pair selected);
    }

    private PairSelectionListener listener;
    private EditText nameEdit;
    private EditText valueEdit;

    /** The pair as JSON: {"first": name, "second": value}. */
    public static PairDialogs newInstance(String pairJson) {
        PairDialogs fragment = new PairDialogs();
        Bundle args = new Bundle();
        args.putString("pair", pairJson);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(PairSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The shared two-field layout is reused: the first field takes the name and the second the
        // value.
        View root = inflater.inflate(R.layout.two_fields_editor, container, false);
        nameEdit = (EditText) root.findViewById(R.id.first_edit_text);
        valueEdit = (EditText) root.findViewById(R.id.second_edit_text);
        nameEdit.setHint(R.string.variable_name);
        valueEdit.setHint(R.string.variable_value);
        return root;
    }

    @Override
    public void onViewReady() {
        if (getArguments() != null) {
            JsonObject pair = new JsonParser().parse(getArguments().getString("pair")).getAsJsonObject();
            nameEdit.setText(pair.get("first").getAsString());
            // A JSON null value shows as an empty field, so a variable stored without a value can
            // still be edited.
            valueEdit.setText(pair.get("second").isJsonNull() ? "" : pair.get("second").getAsString());
        }
    }

    @Override
    protected void save() {
        // A name made only of spaces counts as empty, so the error is shown on the field and
        // nothing is saved.
        if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
            nameEdit.setError(getString(R.string.required_field));
            return;
        }
        // The name is trimmed but the value is kept exactly as typed, so leading or trailing
        // spaces in a value survive.
        listener.onPairSelected(new Pair<>(nameEdit.getText().toString().trim(), valueEdit.getText().toString()));
        getFragmentManager().popBackStack();
    }

    @Override
    public boolean isSaveEnabled() {
        return true;
    }
}
