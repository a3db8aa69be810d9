package com.server.auditor.ssh.client.keymanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses the device's storage for a key file: a folder opens, ".." goes up, and a file is read by
 * KeyFileParser and handed back as the "ssh_key_extra" of the result.
 */
public class SshKeyChooserActivity extends SshBaseFragmentActivity {

    private final File root = Environment.getExternalStorageDirectory();
    private final List<File> files = new ArrayList<>();
    private ArrayAdapter<String> names;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.import_file_manager);
        ListView list = new ListView(this);
        names = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(names);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(files.get(position));
            }
        });
        setContentView(list);
        show(root);
    }

    private void show(File folder) {
        files.clear();
        names.clear();
        if (!folder.equals(root)) {
            files.add(folder.getParentFile());
            names.add("..");
        }
        File[] children = folder.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                files.add(child);
                names.add(child.isDirectory() ? child.getName() + "/" : child.getName());
            }
        }
        names.notifyDataSetChanged();
    }

    private void open(File file) {
        if (file.isDirectory()) {
            show(file);
            return;
        }
        try {
            Intent result = new Intent();
            result.putExtra("ssh_key_extra", new KeyFileParser().parse(file.getAbsolutePath()));
            setResult(Activity.RESULT_OK, result);
            finish();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            Toast.makeText(this, R.string.import_failed, Toast.LENGTH_LONG).show();
        }
    }
}
