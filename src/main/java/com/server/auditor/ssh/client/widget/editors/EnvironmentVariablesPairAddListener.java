/*
 * Receives a Pair chosen in a PairDialogs selection and passes it to the layout's addVariable. No
 * row position is involved, unlike the per-row pair listener.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.util.Pair;

import com.server.auditor.ssh.client.fragments.environment.PairDialogs;

final class EnvironmentVariablesPairAddListener implements PairDialogs.PairSelectionListener {
    private final EnvironmentVariablesEditorLayout layout;

    EnvironmentVariablesPairAddListener(EnvironmentVariablesEditorLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onPairSelected(Pair selected) {
        layout.addVariable(selected);
    }
}
