/*
 * Single shared Function that casts its input to String and returns what
 * PasswordStrengthStatusViewModel.measureStrengthAsync gives back; a non-String input throws
 * ClassCastException.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.arch.core.util.Function;

final class PasswordStrengthFunction implements Function {

    static final Function instance;

    static {
        instance = new PasswordStrengthFunction();
    }

    private PasswordStrengthFunction() {
    }

    @Override
    public Object apply(Object input) {
        return RegistrationFragment.PasswordStrengthStatusViewModel.measureStrengthAsync((String) input);
    }
}
