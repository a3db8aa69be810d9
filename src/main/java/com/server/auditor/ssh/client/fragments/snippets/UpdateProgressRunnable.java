package com.server.auditor.ssh.client.fragments.snippets;

/**
 * Posted to the recycler view so that the fragment recomputes its summary and buttons on the
 * view's UI thread.
 */
final class UpdateProgressRunnable implements Runnable {
    private final SnippetExecutionFragment fragment;

    UpdateProgressRunnable(SnippetExecutionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.updateProgress();
    }
}
