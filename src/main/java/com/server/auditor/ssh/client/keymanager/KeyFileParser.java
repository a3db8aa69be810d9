package com.server.auditor.ssh.client.keymanager;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a private key file into a key model: the file's name as the label, its text as the private
 * key and the text of the file beside it with ".pub" added, when there is one, as the public key.
 */
public class KeyFileParser {

    /** Throws when the file cannot be read or JSch does not take its text as a private key. */
    public SshKeyDBModel parse(String path) throws IOException, JSchException {
        File file = new File(path);
        String privateKey = read(file);
        KeyPair.load(new JSch(), privateKey.getBytes("UTF-8"), null).dispose();
        File publicFile = new File(path + ".pub");
        String publicKey = publicFile.isFile() ? read(publicFile).trim() : "";
        return new SshKeyDBModel(file.getName(), "", privateKey, publicKey);
    }

    private static String read(File file) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return text.toString("UTF-8");
    }
}
