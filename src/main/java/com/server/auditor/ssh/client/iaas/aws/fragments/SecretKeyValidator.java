/*
 * Singleton validator that casts a field's value to String and defers to
 * AwsImportFragment2.isSecretKeyNotEmpty, so only null or empty text fails.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import com.server.auditor.ssh.client.widget.validation.Validator;

final class SecretKeyValidator implements Validator {
    static final Validator INSTANCE = new SecretKeyValidator();

    private SecretKeyValidator() {
    }

    @Override
    public boolean isValid(final Object obj) {
        return AwsImportFragment2.isSecretKeyNotEmpty((String) obj);
    }
}
