package com.server.auditor.ssh.client.keymanager;

import java.util.List;

/**
 * Receives the paths of the key files a search found.
 */
interface FileListCallback {
    void onFilesFound(List files);
}
