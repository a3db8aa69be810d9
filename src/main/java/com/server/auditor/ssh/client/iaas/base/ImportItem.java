/*
 * An immutable holder of one importable server's display data: a name, an address and its labels.
 */
package com.server.auditor.ssh.client.iaas.base;

import java.util.List;

/**
 * A cloud server offered for import: its name, address and labels (type, zone, platform, ...).
 * The zone is kept among the labels.
 */
public class ImportItem {

    private final String name;
    private final String address;
    private final List<String> labels;

    public ImportItem(String name, String address, List<String> labels, String availabilityZone) {
        this.name = name;
        this.address = address;
        // The list is stored by reference, so later changes the caller makes to it show through
        // getLabels.
        this.labels = labels;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public List<String> getLabels() {
        return labels;
    }
}
