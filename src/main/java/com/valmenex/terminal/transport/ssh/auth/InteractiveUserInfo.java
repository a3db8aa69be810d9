/*
 * Bridges JSch's authentication prompts to an SshCredentials object, blocking the calling JSch
 * thread until an answer arrives. Each prompt method asks the credentials to show the request and,
 * if it was taken, waits on the shared waitLock until another thread notifies. It then reads
 * isAccepted and any response from the credentials. With null credentials every prompt is declined
 * and the password and passphrase are null.
 */
package com.valmenex.terminal.transport.ssh.auth;

import com.valmenex.terminal.transport.ssh.core.session.SshCredentials;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

public final class InteractiveUserInfo implements UIKeyboardInteractive, UserInfo {

    private SshCredentials userInfo;
    /**
     * Shared with the side that answers prompts. That side must call notify on this same object,
     * holding its monitor as Java requires, to wake the waiting prompt.
     */
    private Object waitLock;

    public InteractiveUserInfo(SshCredentials userInfo, Object waitLock) {
        this.userInfo = userInfo;
        this.waitLock = waitLock;
    }

    @Override
    public String getPassphrase() {
        return userInfo == null ? null : userInfo.getPassphrase();
    }

    @Override
    public String getPassword() {
        return userInfo == null ? null : userInfo.getPassword();
    }

    @Override
    public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt,
                                              boolean[] echo) {
        if (userInfo != null) {
            // One slot per prompt, filled in order; a challenge with three prompts takes three
            // request-and-wait round trips before the array is returned.
            String[] responses = new String[prompt.length];
            for (int i = 0; i < prompt.length; i++) {
                // The request and the wait happen inside one synchronized block, so a notify
                // cannot slip in between them and be lost. The notifier needs the monitor, and
                // only wait releases it.
                synchronized (waitLock) {
                    // Each prompt is forwarded in turn and its response collected, so
                    // multi-prompt keyboard-interactive challenges get one answer per prompt.
                    if (userInfo.requestKeyboardInteractive(prompt[i])) {
                        try {
                            waitLock.wait();
                        } catch (InterruptedException e) {
                            // An interrupt is only logged, and the current answer is then used as if
                            // given.
                            ThrowableExtension.printStackTrace(e);
                        }
                    } else {
                        // If the credentials refuse to show a prompt, the whole challenge fails at
                        // once and any answers already gathered are dropped.
                        return null;
                    }
                }

                // A cancelled prompt returns null, as a refused one does.
                if (!userInfo.isAccepted()) {
                    return null;
                }
                responses[i] = userInfo.getKeyboardInteractiveResponse();
            }
            return responses;

        } else return null;

    }

    /**
     * Uses the same handshake as the keyboard prompts for a single request. A refused request
     * gives false without waiting; otherwise the result is whatever isAccepted reports after the
     * wait.
     */
    @Override
    public boolean promptPassphrase(String message) {
        if (userInfo != null) {
            synchronized (waitLock) {
                if (userInfo.requestPassphrase(message)) {
                    try {
                        waitLock.wait();
                    } catch (InterruptedException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                } else {
                    return false;
                }
            }

            return userInfo.isAccepted();
        } else return false;
    }

    /**
     * Uses the same handshake. JSch reads the password itself afterwards through getPassword,
     * which asks the credentials again.
     */
    @Override
    public boolean promptPassword(String message) {
        if (userInfo != null) {
            synchronized (waitLock) {
                if (userInfo.requestPassword(message)) {
                    try {
                        waitLock.wait();
                    } catch (InterruptedException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                } else {
                    return false;
                }
            }
            return userInfo.isAccepted();
        } else return false;
    }

    /**
     * Poses a yes/no question through the same handshake; the result is true only if the
     * credentials report the answer as accepted.
     */
    @Override
    public boolean promptYesNo(String message) {
        if (userInfo != null) {
            synchronized (waitLock) {
                if (userInfo.requestYesNo(message)) {
                    try {
                        waitLock.wait();
                    } catch (InterruptedException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                } else {
                    return false;
                }
            }

            return userInfo.isAccepted();

        } else return false;
    }

    /**
     * Messages are only displayed: no wait happens, and with null credentials the message is
     * dropped.
     */
    @Override
    public void showMessage(String message) {
        if (userInfo != null) {
            userInfo.displayMessage(message);
        }
    }
}
