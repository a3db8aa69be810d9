/*
 * Drains the shared queue of waiting login prompts. Each showNext peeks the oldest
 * UserInfoCredentials without removing it and shows the dialog for its prompt kind. The callback's
 * answer then removes that entry and moves on to the next one. The field shown records whether a
 * prompt is on screen, so a start intent that arrives while a prompt is being answered does not
 * open a second dialog. When the queue is empty, the dialog is dismissed and the activity
 * finishes.
 */
package com.server.auditor.ssh.client.session;

import android.content.Intent;
import android.os.Bundle;

import com.server.auditor.ssh.client.SshBaseFragmentActivity;

/**
 * Shows the SSH login prompts waiting for an answer (host key, password, passphrase,
 * keyboard-interactive), one at a time, oldest first, and gives each answer to its session's
 * UserInfoCredentials; finishes when none is left. It runs alone in its task (singleInstance), so
 * a start with the action "action_simply_bring_to_front" only brings it back in front.
 */
public class SshUserInfoActivity extends SshBaseFragmentActivity {

    /**
     * The user's answer to a prompt.
     */
    public interface UserInputCallback<T> {
        void onResult(T result);

        void onCancel();
    }

    private SshUserInfoViewManager viewManager;
    private UserInfoCredentials shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewManager = new SshUserInfoViewManager(this, getLayoutInflater());
        showNext();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Every new prompt posts a fresh start intent. A prompt already on screen stays in place,
        // and the newer one is reached later through showNext after the answer.
        if (shown == null) {
            showNext();
        }
    }

    private void showNext() {
        final UserInfoCredentials credentials = UserInfoCredentials.nextWaiting();
        shown = credentials;
        if (credentials == null) {
            viewManager.dismiss();
            finish();
            return;
        }
        viewManager.setDialogInfo(credentials.getDialogInfo());
        UserInputCallback<String> callback = new UserInputCallback<String>() {
            @Override
            public void onResult(String result) {
                credentials.answer(true, result);
                showNext();
            }

            @Override
            public void onCancel() {
                credentials.answer(false, null);
                showNext();
            }
        };
        // Any prompt value other than yes/no, password or passphrase is treated as
        // keyboard-interactive.
        switch (credentials.getPrompt()) {
            case UserInfoCredentials.PROMPT_YES_NO:
                viewManager.requestFingerprint(callback);
                break;
            case UserInfoCredentials.PROMPT_PASSWORD:
                viewManager.requestPassword(callback);
                break;
            case UserInfoCredentials.PROMPT_PASSPHRASE:
                viewManager.requestPassphrase(callback);
                break;
            default:
                viewManager.requestKeyboardInteractive(callback);
                break;
        }
    }
}
