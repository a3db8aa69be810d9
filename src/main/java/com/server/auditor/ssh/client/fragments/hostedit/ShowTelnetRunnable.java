/*
 * Posted by expandTelnetDelayed; when run, it checks the Telnet box so its section expands.
 */
package com.server.auditor.ssh.client.fragments.hostedit;

final class ShowTelnetRunnable implements Runnable {

    private final HostEditBaseFragment fragment;

    ShowTelnetRunnable(HostEditBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.checkTelnet();
    }
}
