/*
 * A stateless Validator singleton that delegates to the fragment's static e-mail check.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import com.server.auditor.ssh.client.widget.validation.Validator;

/**
 * Username field check: a new username must be an e-mail.
 */
final class EmailFormatCondition implements Validator {
    static final Validator INSTANCE = new EmailFormatCondition();

    private EmailFormatCondition() {
    }

    @Override
    public boolean isValid(Object o) {
        // The cast throws ClassCastException for anything that is not a String, while null passes
        // the cast.
        return UserProfileFragment.isValidEmail((String) o);
    }
}
