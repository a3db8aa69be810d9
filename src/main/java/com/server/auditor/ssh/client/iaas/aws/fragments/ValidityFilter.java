/*
 * Singleton validator that casts the value to String and returns the result of
 * AwsImportFragment.isNonEmpty for it.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import com.server.auditor.ssh.client.widget.validation.Validator;

final class ValidityFilter implements Validator {
    static final Validator INSTANCE = new ValidityFilter();

    private ValidityFilter() {
    }

    @Override
    public boolean isValid(Object obj) {
        return AwsImportFragment.isNonEmpty((String) obj);
    }
}
