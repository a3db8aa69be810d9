/*
 * Singleton validator that casts a field's value to String and defers to
 * AwsImportFragment2.isAccessKeyNotEmpty, so only null or empty text fails.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import com.server.auditor.ssh.client.widget.validation.Validator;

final class AccessKeyValidator implements Validator {
    static final Validator INSTANCE = new AccessKeyValidator();

    private AccessKeyValidator() {
    }

    @Override
    public boolean isValid(final Object obj) {
        return AwsImportFragment2.isAccessKeyNotEmpty((String) obj);
    }
}
