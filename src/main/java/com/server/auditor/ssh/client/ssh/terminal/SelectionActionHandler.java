/*
 * Carries out the terminal's clipboard and selection actions. It pastes clipboard text into the
 * terminal, copies a selection to the clipboard, opens a web search for a selection, and types a
 * given text one character at a time. Each action ends by calling the optional OnFinishedListener
 * set through setCallback. The copy and search actions always redraw the view and take it out of
 * copy mode. The actions show toasts, and typeText binds a Handler to the calling thread, so they
 * belong on a thread with a looper.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.valmenex.terminal.view.TerminalView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.actions.ClipboardActionListener;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public final class SelectionActionHandler implements ClipboardActionListener {
    private final Context context;
    private final ClipboardManager clipboard;
    private final TerminalView terminalView;
    /**
     * May be null, in which case actions finish without any notice.
     */
    private OnFinishedListener callback;
    /**
     * Both fields are replaced on every typeText call with non-empty text.
     */
    private Runnable pasteTask;
    private Handler handler;

    public SelectionActionHandler(Context context, TerminalView view) {
        this.context = context;
        this.terminalView = view;
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private void notifyCallback() {
        if (callback != null) {
            callback.onFinished();
        }
    }

    @Override
    public void onPaste() {
        // Without clipboard text, nothing is sent and copy mode is left as it was, but the
        // callback still fires.
        if (clipboard.hasText()) {
            String paste = clipboard.getText().toString();
            terminalView.setCopyMode(false);
            terminalView.sendText(paste);
        }
        notifyCallback();
    }

    @Override
    public void onCopy(int x, String selection) {
        if (!TextUtils.isEmpty(selection)) {
            clipboard.setText(selection);
            Toast.makeText(context, context.getString(R.string.copy_finished), Toast.LENGTH_LONG).show();
        }
        // Runs whether or not anything was copied. An empty or null selection only skips the
        // clipboard write and the toast.
        terminalView.postInvalidate();
        notifyCallback();
        terminalView.setCopyMode(false);
    }

    public void setCallback(OnFinishedListener listener) {
        callback = listener;
    }

    /**
     * Typing starts only if the given text is not empty.
     * The callback fires right away, before any character is sent.
     */
    public void typeText(final String text) {
        if (!TextUtils.isEmpty(text)) {
            terminalView.setCopyMode(false);
            int delay = 10;
            // The AtomicInteger acts as a mutable index the anonymous Runnable can advance,
            // because captured locals must be effectively final.
            final AtomicInteger cursor = new AtomicInteger();
            // new Handler() posts to the looper of the calling thread.
            handler = new Handler();
            final Random random = new Random();
            // sends one character per run, rescheduling itself with a random delay
            this.pasteTask = new Runnable() {
                @Override
                public void run() {
                    // substring(i, i + 1) sends exactly the character at i. For "ls", the first
                    // run sends "l" and reschedules since 1 < 2; the second run sends "s" and
                    // stops at 2.
                    terminalView.sendText(text.substring(cursor.get(), cursor.incrementAndGet()));
                    if (cursor.get() < text.length()) {
                        // nextInt(100) + 1 gives a pause of 1 to 100 ms between characters.
                        handler.postDelayed(this, random.nextInt(100) + 1);
                    }
                }
            };
            // The first character is sent after 10 ms. An empty text is never scheduled.
            handler.postDelayed(pasteTask, delay);
        }
        notifyCallback();
    }

    @Override
    public void onSearchGoogle(int x, String selection) {
        if (!TextUtils.isEmpty(selection)) {
            try {
                StringBuilder strBld = new StringBuilder("http://www.google.com/search?q=");
                // The selection is percent-encoded so it fits in the query; for example, "disk
                // full" becomes "disk%20full".
                strBld.append(Uri.encode(selection));
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(strBld.toString()));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ThrowableExtension.printStackTrace(e);
                Toast.makeText(context, "You don't have any browsers", Toast.LENGTH_LONG).show();
            }

        }
        terminalView.postInvalidate();
        notifyCallback();
        terminalView.setCopyMode(false);
    }

    @Override
    public void onSearchServerFault(int x, String selection) {
        // Follows the same steps as onSearchGoogle, with a different search address.
        if (!TextUtils.isEmpty(selection)) {
            try {
                StringBuilder strBld = new StringBuilder("http://serverfault.com/search?q=");
                strBld.append(Uri.encode(selection));
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(strBld.toString()));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ThrowableExtension.printStackTrace(e);
                Toast.makeText(context, "You don't have any browsers", Toast.LENGTH_LONG).show();
            }
        }
        terminalView.postInvalidate();
        notifyCallback();
        terminalView.setCopyMode(false);
    }

    /**
     * Implemented by ActivityActionListener to tell the terminal activity that a selection action
     * has finished.
     */
    public interface OnFinishedListener {
        void onFinished();
    }


}
