/*
 * Checks editor input as an address by delegating to AddressParser, through one shared stateless
 * instance.
 */
package com.server.auditor.ssh.client.widget.editors;

import com.server.auditor.ssh.client.utils.AddressParser;
import com.server.auditor.ssh.client.widget.validation.Validator;

final class StringValidator implements Validator {
    static final Validator instance = new StringValidator();

    private StringValidator() {}

    @Override
    public boolean isValid(Object value) {
        // A non-String value makes this cast throw ClassCastException rather than return false.
        return AddressParser.isValidAddress((String) value);
    }
}
