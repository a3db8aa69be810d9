/*
 * Lifecycle observer that receives each new password complexity value and passes it, along with
 * the strength bar it was built with, to RegistrationFragment.updateStrengthBar for display.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.arch.lifecycle.Observer;

import com.server.auditor.ssh.client.widget.PasswordStrengthBar;

final class PasswordStrengthObserver implements Observer<Integer> {
    private final PasswordStrengthBar strengthBar;

    PasswordStrengthObserver(PasswordStrengthBar strengthBar) {
        this.strengthBar = strengthBar;
    }

    @Override
    public void onChanged(Integer complexity) {
        RegistrationFragment.updateStrengthBar(strengthBar, complexity);
    }
}
