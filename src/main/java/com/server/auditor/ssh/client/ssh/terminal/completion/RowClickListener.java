/*
 * Click handler bound to one table row; it passes its fixed row index and the clicked view to
 * CompletionTable.onRowClick.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import android.view.View;

final class RowClickListener implements View.OnClickListener {
    private final CompletionTable table;
    private final int row;
    RowClickListener(CompletionTable table, int row){
        this.table = table;
        this.row = row;
    }

    @Override
    public void onClick(View v) {
        table.onRowClick(row, v);
    }
}
