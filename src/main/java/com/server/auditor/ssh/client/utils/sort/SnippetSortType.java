/*
 * Declared order matters: the sort dialog maps each label index to these ordinals.
 */
package com.server.auditor.ssh.client.utils.sort;

/**
 * The list orders the sort menu offers; stored in the preferences by name.
 */
public enum SnippetSortType {
    ByName,
    ByDate
}
