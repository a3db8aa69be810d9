/*
 * Runs on a loader thread and builds two row lists from HostsDBAdapter, returning them together as
 * a LoadResult. The result can be fed to SuggestionList.update as suggestions and hosts. Nothing
 * is cached, so every start reads the database again.
 */
package com.server.auditor.ssh.client.fragments.suggestions;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.fragments.hostlist2.ListItem;
import com.server.auditor.ssh.client.fragments.hostlist2.SuggestionItems;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the suggestion rows off the main thread, each time it starts: the history, newest first,
 * and the saved hosts.
 */
public class SuggestionsLoader extends AsyncTaskLoader<SuggestionsLoader.LoadResult> {

    /** The history rows (the suggestions) and the saved host rows. */
    public static class LoadResult {
        private final List<ListItem> suggestions;
        private final List<ListItem> hosts;

        LoadResult(List<ListItem> suggestions, List<ListItem> hosts) {
            this.suggestions = suggestions;
            this.hosts = hosts;
        }

        public List<ListItem> getSuggestions() {
            return suggestions;
        }

        public List<ListItem> getHosts() {
            return hosts;
        }
    }

    public SuggestionsLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Each start reloads from the database rather than delivering an earlier result, so the
        // lists stay current after hosts change.
        forceLoad();
    }

    @Override
    public LoadResult loadInBackground() {
        HostsDBAdapter hostsDBAdapter = AppComponent.getInstance().getHostsDBAdapter();
        List<ListItem> history = new ArrayList<>();
        for (UsedHost usedHost : hostsDBAdapter.getUsedHosts()) {
            // History rows carry the R.string.history section id and host rows carry
            // R.string.hosts. SuggestionList uses these ids to place its headers, so each group
            // stays together.
            history.add(SuggestionItems.create(usedHost, R.string.history));
        }
        List<ListItem> hosts = new ArrayList<>();
        for (Host host : hostsDBAdapter.getItemsForBaseAdapter()) {
            hosts.add(SuggestionItems.create(host, R.string.hosts));
        }
        // The lists are handed over as built, not copied.
        return new LoadResult(history, hosts);
    }
}
