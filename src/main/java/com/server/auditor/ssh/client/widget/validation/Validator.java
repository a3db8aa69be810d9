/*
 * A single check of a value of type T; true means the value passes.
 */
package com.server.auditor.ssh.client.widget.validation;

/**
 * One rule for a field's text; MaterialEditTextValidator shows the error when it fails.
 */
public interface Validator<T> {
    boolean isValid(T value);
}
