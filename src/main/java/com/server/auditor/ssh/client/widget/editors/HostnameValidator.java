/*
 * Shared stateless Validator that casts the value to String and returns
 * HostnameEditorLayout.isNotEmpty for it. A non-String value throws ClassCastException.
 */
package com.server.auditor.ssh.client.widget.editors;

import com.server.auditor.ssh.client.widget.validation.Validator;

final class HostnameValidator implements Validator {
    static final Validator instance = new HostnameValidator();

    private HostnameValidator() {}

    @Override
    public boolean isValid(Object value) {
        return HostnameEditorLayout.isNotEmpty((String) value);
    }
}
