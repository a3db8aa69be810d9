/*
 * Captures a fixed row position at construction and, when a PairDialogs selection arrives, passes
 * that position with the chosen Pair to the layout's updateVariable. The position is not rechecked
 * here, so it must still match the row when the callback fires.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.util.Pair;

import com.server.auditor.ssh.client.fragments.environment.PairDialogs;

final class EnvironmentVariablesPairListener implements PairDialogs.PairSelectionListener {
    private final EnvironmentVariablesEditorLayout layout;
    private final int position;

    EnvironmentVariablesPairListener(EnvironmentVariablesEditorLayout layout, int position) {
        this.layout = layout;
        this.position = position;
    }

    @Override
    public void onPairSelected(Pair selected) {
        layout.updateVariable(position, selected);
    }
}
