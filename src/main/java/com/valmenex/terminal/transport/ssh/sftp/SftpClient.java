/*
 * Wraps the ChannelSftp handed to prepareChannel and exposes its operations almost one-to-one.
 * Every method must be called only after prepareChannel has stored the channel. Recursive deletion
 * and recursive download walk ls listings, skipping the . and .. entries. beforeDisconnect exits
 * the channel.
 */
package com.valmenex.terminal.transport.ssh.sftp;

import com.valmenex.terminal.transport.ssh.HostKeyStore;
import com.valmenex.terminal.transport.ssh.HostModelSource;
import com.valmenex.terminal.transport.ssh.core.session.ChannelSession;
import com.valmenex.terminal.transport.ssh.core.types.ChannelKind;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * SFTP over an SSH session. Paths may be absolute or relative to the working directory.
 */
public class SftpClient extends ChannelSession {

    /**
     * Set by prepareChannel, and every operation below goes through it.
     */
    private ChannelSftp channel;

    public SftpClient(String host, int port, String username, String password,
                      String publicKey, String passphrase, String privateKey,
                      HostKeyStore proxy, HostModelSource hostModelSource,
                      int serverAliveInterval, int serverAliveCountMax, int timeout) {
        super(host, port, username, password, publicKey, passphrase, privateKey, proxy,
              hostModelSource, serverAliveInterval, serverAliveCountMax, timeout, ChannelKind.Sftp);
    }

    @Override
    protected void prepareChannel(Channel channel, ChannelKind channelKind) throws IOException {
        this.channel = (ChannelSftp) channel;
    }

    @Override
    protected void onChannelConnected(ChannelKind channelKind) {
    }

    @SuppressWarnings("unchecked")
    public List<ChannelSftp.LsEntry> ls(String path) throws SftpException {
        // ChannelSftp.ls returns a raw Vector of LsEntry, hence the unchecked conversion. The
        // listing includes . and .. when the server sends them.
        return channel.ls(path);
    }

    public String pwd() throws SftpException {
        return channel.pwd();
    }

    public void cd(String path) throws SftpException {
        // cd changes the working directory that relative paths in every other method resolve
        // against.
        channel.cd(path);
    }

    public String getHome() throws SftpException {
        return channel.getHome();
    }

    public void mkdir(String path) throws SftpException {
        channel.mkdir(path);
    }

    public void rename(String oldPath, String newPath) throws SftpException {
        channel.rename(oldPath, newPath);
    }

    /**
     * Sets the permission bits of path, e.g. 0x1ED (octal 755).
     */
    public void readChunk(String path, int permissions) throws SftpException {
        // JSch takes the permission value first and the path second. For example, octal 644 is
        // 0x1A4.
        channel.chmod(permissions, path);
    }

    /**
     * Deletes path; a directory is deleted with everything in it.
     */
    public void copy(String path, boolean isDirectory) throws SftpException {
        if (isDirectory) {
            // Children are removed first because rmdir only succeeds on an empty directory. For
            // example, /a holding b/c.txt removes /a/b/c.txt, then /a/b, then /a.
            for (Object item : channel.ls(path)) {
                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) item;
                // Skipping . and .. keeps the recursion from revisiting the directory itself or
                // its parent.
                if (".".equals(entry.getFilename()) || "..".equals(entry.getFilename())) {
                    continue;
                }
                // Each child's own attributes decide whether the recursion descends into it or
                // removes it as a file.
                copy(path + "/" + entry.getFilename(), entry.getAttrs().isDir());
            }
            channel.rmdir(path);
        } else {
            channel.rm(path);
        }
    }

    /**
     * Uploads the local file localPath to remotePath.
     */
    public void transfer(String remotePath, String localPath, SftpProgressMonitor monitor)
            throws SftpException {
        // OVERWRITE replaces an existing remote file, and the monitor receives JSch's progress
        // callbacks.
        channel.put(localPath, remotePath, monitor, ChannelSftp.OVERWRITE);
    }

    /**
     * Downloads remotePath into the local folder, keeping its name; a directory is downloaded
     * with everything in it.
     */
    public void download(String remotePath, boolean isDirectory, String localFolderPath,
                         SftpProgressMonitor monitor) throws SftpException {
        if (isDirectory) {
            // The local folder takes the last name of the remote path; for example, /home/u/logs
            // downloaded into /sdcard gives /sdcard/logs. mkdirs creates any missing parents, and
            // an existing folder is reused.
            File folder = new File(localFolderPath, new File(remotePath).getName());
            folder.mkdirs();
            for (Object item : channel.ls(remotePath)) {
                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) item;
                if (".".equals(entry.getFilename()) || "..".equals(entry.getFilename())) {
                    continue;
                }
                download(remotePath + "/" + entry.getFilename(), entry.getAttrs().isDir(),
                         folder.getPath(), monitor);
            }
        } else {
            // Given a local directory, JSch stores the file under its remote name inside it,
            // replacing any existing file of that name.
            channel.get(remotePath, localFolderPath, monitor, ChannelSftp.OVERWRITE);
        }
    }

    @Override
    protected void beforeDisconnect() {
        if (channel != null) {
            // exit closes the SFTP channel.
            channel.exit();
        }
    }

    @Override
    protected void afterDisconnect() throws JSchException {
    }
}
