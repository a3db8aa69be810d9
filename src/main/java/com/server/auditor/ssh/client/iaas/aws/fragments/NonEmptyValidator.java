/*
 * A stateless Validator singleton that accepts a field only when its String value is neither null
 * nor empty, checked through AwsImportFragment.isValidField.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import com.server.auditor.ssh.client.widget.validation.Validator;

final class NonEmptyValidator implements Validator {
    static final Validator INSTANCE = new NonEmptyValidator();

    private NonEmptyValidator() {
    }

    @Override
    public boolean isValid(Object field) {
        return AwsImportFragment.isValidField((String) field);
    }
}
