/*
 * Turns the library's prompt calls into queued dialogs. request builds the DialogInfo, records the
 * prompt kind, appends this object to a static queue shared by all sessions and posts a start of
 * SshUserInfoActivity. The activity reads the oldest entry through nextWaiting, getPrompt and
 * getDialogInfo. answer then removes the entry, stores the confirmation and response in the base
 * class and calls sessionListener.pause.
 */
package com.server.auditor.ssh.client.session;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.server.auditor.ssh.client.models.connections.Connection;
import com.valmenex.terminal.transport.ssh.core.session.SshCredentials;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import timber.log.Timber;

/**
 * The app's side of one SSH session's login prompts. Each prompt (host key, password, passphrase,
 * keyboard-interactive) starts SshUserInfoActivity, which shows it and calls answer(); the JSch
 * thread waits until then.
 */
public class UserInfoCredentials extends SshCredentials {

    static final int PROMPT_YES_NO = 0;
    static final int PROMPT_PASSWORD = 1;
    static final int PROMPT_PASSPHRASE = 2;
    static final int PROMPT_KEYBOARD_INTERACTIVE = 3;

    /**
     * Prompts of every session waiting for an answer, oldest first.
     */
    private static final Queue<UserInfoCredentials> waiting = new ConcurrentLinkedQueue<>();

    private final Context context;
    private final Connection connection;
    /**
     * These two fields hold only the latest request. A second request before answer overwrites
     * them and adds this object to the queue again.
     */
    private int prompt;
    private DialogInfo dialogInfo;

    public UserInfoCredentials(Context context, Connection connection) {
        this.context = context.getApplicationContext();
        this.connection = connection;
    }

    @Override
    public boolean requestYesNo(String message) {
        return request(PROMPT_YES_NO, message);
    }

    @Override
    public boolean requestPassword(String message) {
        return request(PROMPT_PASSWORD, message);
    }

    @Override
    public boolean requestPassphrase(String message) {
        return request(PROMPT_PASSPHRASE, message);
    }

    @Override
    public boolean requestKeyboardInteractive(String prompt) {
        return request(PROMPT_KEYBOARD_INTERACTIVE, prompt);
    }

    @Override
    public void displayMessage(String message) {
        Timber.i(message);
    }

    private boolean request(int prompt, String message) {
        DialogInfo info = new DialogInfo();
        info.connection = connection;
        info.credentials = connection.getSafeSshProperties().getIdentity();
        info.message = message;
        // The auth details are set only when the base class holds a host model; otherwise
        // authDetails stays unset.
        if (hostModel != null) {
            // A jump host's model carries its key but no key label.
            info.authDetails = new DialogInfo.AuthDetails(hostModel.getHost(), hostModel.getUsername(), null);
        }
        this.prompt = prompt;
        dialogInfo = info;
        // The entry is queued before the activity start is posted, so showNext, which runs later
        // on the main thread, already finds it.
        waiting.add(this);

        final Intent intent = new Intent(context, SshUserInfoActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // startActivity is posted to the main looper because request runs on the connecting
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.startActivity(intent);
            }
        });
        // true only means the prompt was queued. The user's choice reaches the library through
        // setConfirmation in answer.
        return true;
    }

    /**
     * The oldest prompt waiting for an answer, or null.
     */
    static UserInfoCredentials nextWaiting() {
        return waiting.peek();
    }

    int getPrompt() {
        return prompt;
    }

    DialogInfo getDialogInfo() {
        return dialogInfo;
    }

    /**
     * Gives the user's answer to the library and releases the waiting JSch thread.
     *
     * @param accepted false when the user cancelled
     * @param response the typed password, passphrase or reply, or null
     */
    void answer(boolean accepted, String response) {
        // The entry is removed first, so the activity's next showNext peeks the following prompt
        // and not this one.
        waiting.remove(this);
        setConfirmation(accepted);
        setResponse(response);
        sessionListener.pause();
    }
}
