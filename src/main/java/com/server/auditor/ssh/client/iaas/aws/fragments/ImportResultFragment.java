/*
 * Supplies the AWS host-import messages to ImportResultBase and reports each finished import's
 * group, tags, total and percentage through ImportReporter.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.iaas.base.ImportReporter;
import com.server.auditor.ssh.client.iaas.base.fragments.ImportResultBase;

public class ImportResultFragment extends ImportResultBase {
    @Override
    protected int getOneHostMessage() {
        return R.string.aws_imported_one_host;
    }

    /**
     * The percentage uses integer math with the multiplication first: 3 chosen of 7 gives 300 / 7
     * = 42.
     */
    @Override
    protected void reportImported(String groupLabel, String tagsLabel, int total, int chosen, int tagsSize) {
        ImportReporter.reportGroup(groupLabel, chosen);
        ImportReporter.reportTags(tagsLabel, tagsSize);
        ImportReporter.reportTotal(total);
        ImportReporter.reportPercent(chosen * 100 / total);
    }

    @Override
    protected int getManyHostsMessage() {
        return R.string.aws_imported_many_hosts;
    }
}
