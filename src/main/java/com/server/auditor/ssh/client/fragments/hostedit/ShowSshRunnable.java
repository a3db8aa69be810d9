/*
 * Posted by expandSshDelayed; when run, it checks the SSH box so its section expands.
 */
package com.server.auditor.ssh.client.fragments.hostedit;

final class ShowSshRunnable implements Runnable {

    private final HostEditBaseFragment fragment;

    ShowSshRunnable(HostEditBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.checkSsh();
    }
}
