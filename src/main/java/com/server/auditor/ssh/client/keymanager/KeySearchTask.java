package com.server.auditor.ssh.client.keymanager;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.server.auditor.ssh.client.keymanager.cache.KeyCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks for private key files (PEM text beginning "-----BEGIN ... PRIVATE KEY-----") on the
 * device's external storage on a thread of its own, and hands their paths to the callback on the
 * main thread. The paths found are kept in KeyCache.
 */
class KeySearchTask {

    private static final long MAX_KEY_FILE_SIZE = 64 * 1024;

    private FileListCallback callback;

    void setCallback(FileListCallback callback) {
        this.callback = callback;
    }

    void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> files = KeyCache.get();
                if (files == null) {
                    files = new ArrayList<>();
                    search(Environment.getExternalStorageDirectory(), files);
                    KeyCache.put(files);
                }
                final List<String> found = files;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFilesFound(found);
                    }
                });
            }
        }).start();
    }

    private static void search(File folder, List<String> found) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                search(child, found);
            } else if (child.length() < MAX_KEY_FILE_SIZE && isPrivateKey(child)) {
                found.add(child.getAbsolutePath());
            }
        }
    }

    private static boolean isPrivateKey(File file) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            reader.close();
            return line != null && line.startsWith("-----BEGIN ") && line.endsWith("PRIVATE KEY-----");
        } catch (IOException e) {
            return false;
        }
    }
}
