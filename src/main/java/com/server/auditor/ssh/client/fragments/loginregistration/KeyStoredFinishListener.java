/*
 * Called when key storage finishes after a login; it tells LoginFragment.onKeysStored, which
 * closes the progress dialog and finishes the activity.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import com.server.auditor.ssh.client.core.keys.KeyStoreListener;

final class KeyStoredFinishListener implements KeyStoreListener {
    private final LoginFragment fragment;

    KeyStoredFinishListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onKeyStored() {
        fragment.onKeysStored();
    }
}
