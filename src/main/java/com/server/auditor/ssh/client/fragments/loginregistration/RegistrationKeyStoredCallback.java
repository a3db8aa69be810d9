/*
 * Key-storage listener for registration; when the keys are stored it calls
 * RegistrationFragment.initServices rather than finishing directly.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import com.server.auditor.ssh.client.core.keys.KeyStoreListener;

final class RegistrationKeyStoredCallback implements KeyStoreListener {
    private final RegistrationFragment fragment;

    RegistrationKeyStoredCallback(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onKeyStored() {
        fragment.initServices();
    }
}
