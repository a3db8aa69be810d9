/*
 * Reads the snippet and its targets from the launching intent and mounts one SnippetRunFragment in
 * content_frame, which does the running. The activity holds no state of its own.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.snippetrun.SnippetRunFragment;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;

/**
 * Runs a snippet in SnippetRunFragment: on new sessions to the hosts chosen, or typed into the
 * open sessions chosen.
 */
public class SnippetProcessingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.snippet_processing_activity);
        // This runs only on a first start. After recreation the fragment manager restores the
        // fragment it already holds, so adding another would stack a second run.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            SnippetItem snippet = intent.getParcelableExtra("snippet_processing_snippet_item");
            ArrayList<Integer> hosts = intent.getIntegerArrayListExtra("snippet_processing_host_ids_list");
            // The host list picks the mode. When "snippet_processing_host_ids_list" is present,
            // new sessions are opened and the extension flag is read, defaulting to false.
            // Otherwise the session ids list is passed, which may itself be null.
            SnippetRunFragment fragment = hosts != null
                    ? SnippetRunFragment.newInstanceWithExtension(snippet,
                            intent.getBooleanExtra("snippet_processing_add_extension", false), hosts)
                    : SnippetRunFragment.newInstance(snippet,
                            intent.getIntegerArrayListExtra("snippet_processing_session_ids_list"));
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        }
    }
}
