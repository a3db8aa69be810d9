/*
 * Every method has an empty default body, so an implementation overrides only the callbacks its
 * own list raises, and calls to the rest do nothing.
 */
package com.server.auditor.ssh.client.actions;

/**
 * Actions on list items picked by id: one item or several. Each handler takes the forms its list
 * needs (hosts and groups select, rules load and delete, sessions close); the others do nothing.
 */
public interface RuleActionListener {

    default void onItemSelected(long id) {
    }

    default void onItemsSelected(long[] ids) {
    }

    default void handleRuleById(long ruleId) {
    }

    default void deleteRules(long[] ids) {
    }

    default void onSessionClosed(long connectionId) {
    }

    default void closeSessions(long[] connectionIds) {
    }
}
