/*
 * Shared validator that casts its input to String and accepts it only when
 * LoginFragment.isEmailFormatValid does; a non-String input throws ClassCastException.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import com.server.auditor.ssh.client.widget.validation.Validator;

final class EmailFormatValidator implements Validator {
    static final Validator INSTANCE = new EmailFormatValidator();

    private EmailFormatValidator() {}

    @Override
    public boolean isValid(Object o) {
        return LoginFragment.isEmailFormatValid((String) o);
    }
}
