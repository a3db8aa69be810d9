/*
 * Shared validator used on the login email field; it casts the value to String and defers to
 * LoginFragment.isEmailValid.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import com.server.auditor.ssh.client.widget.validation.Validator;

final class EmailValidator implements Validator {
    static final Validator INSTANCE = new EmailValidator();

    private EmailValidator() {
    }

    @Override
    public boolean isValid(Object o) {
        return LoginFragment.isEmailValid((String) o);
    }
}
