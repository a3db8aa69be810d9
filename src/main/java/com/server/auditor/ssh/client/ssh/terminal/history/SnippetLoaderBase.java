/*
 * Background loader for the snippet list that keeps the last result and hands it back when loading
 * restarts. updateSnippets is the single path for delivering results: it stores the list and
 * passes it on while the loader is started. loadSnippets reads every saved snippet from the
 * database, and subclasses override it to use other sources.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.List;

class SnippetLoaderBase extends AsyncTaskLoader<List<SnippetItem>> {
    private List<SnippetItem> snippets;

    SnippetLoaderBase(final Context context) {
        super(context);
    }

    /**
     * After a reset, results are dropped and not stored. While stopped, they are stored but not
     * delivered until the next start.
     */
    public void updateSnippets(final List<SnippetItem> snippets) {
        if (!isReset()) {
            this.snippets = snippets;

            if (isStarted()) {
                super.deliverResult(snippets);
            }
        }
    }

    @Override
    public void deliverResult(final List<SnippetItem> data) {
        // Routes background results through updateSnippets so they are cached and checked for
        // reset and started state.
        updateSnippets(data);
    }

    @Override
    public List<SnippetItem> loadInBackground() {
        return loadSnippets();
    }

    @Override
    protected void onStartLoading() {
        // A cached list is delivered at once. A fresh load starts only if content changed or
        // nothing is cached.
        if (snippets != null) {
            updateSnippets(snippets);
        }

        if (takeContentChanged() || snippets == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Cancels any load still running before the cached list is dropped.
        onStopLoading();

        if (snippets != null) {
            snippets = null;
        }
    }

    public List<SnippetItem> loadSnippets() {
        return AppComponent.getInstance().getSnippetDBAdapter().getAllSnippetItems();
    }
}
