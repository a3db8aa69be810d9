/*
 * Captures a password and a MutableLiveData at construction so that, whenever this is run,
 * PasswordStrengthStatusViewModel.postStrength receives both values together.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.arch.lifecycle.MutableLiveData;

final class PasswordStrengthRunnable implements Runnable {


    private final String password;
    private final MutableLiveData owner;

    PasswordStrengthRunnable(String password, MutableLiveData owner) {
        this.password = password;
        this.owner = owner;
    }

    @Override
    public void run() {
        RegistrationFragment.PasswordStrengthStatusViewModel.postStrength(password, owner);
    }
}
