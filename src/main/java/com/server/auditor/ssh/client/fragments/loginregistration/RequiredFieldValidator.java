/*
 * Shared validator for required fields: it casts the value to String and accepts it when
 * LoginFragment.isNonEmpty does, so null and empty text fail.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import com.server.auditor.ssh.client.widget.validation.Validator;

final class RequiredFieldValidator implements Validator {
    static final Validator INSTANCE = new RequiredFieldValidator();

    private RequiredFieldValidator() {}

    @Override
    public boolean isValid(Object o) {
        return LoginFragment.isNonEmpty((String) o);
    }
}
