/*
 * Creating a TestSshServer starts a MINA sshd on loopback at once. port() gives the port it bound,
 * and close() stops it, so tests use it in try-with-resources. echoThrough drives an SshTransport
 * end to end through the interactive shell. WindowWatchingCommand wraps that shell so each window
 * change is logged into windowSizes while the test reads it.
 */
package com.valmenex.terminal.transport.ssh;

import com.valmenex.terminal.transport.core.listener.callback.TerminalTransportListener;

import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Apache MINA sshd on 127.0.0.1 with a free port: user "tester", password "secret" or a key of the
 * home folder's .ssh/authorized_keys, /bin/sh as the
 * shell, commands run by /bin/sh in the home folder with SHELL=/bin/bash (as a login would set
 * them), SFTP with the home folder as its root, and forwarding allowed. Records the terminal sizes the shell's window-change
 * requests carry, as "COLUMNSxLINES".
 */
public final class TestSshServer implements AutoCloseable {

    public static final String USER = "tester";
    public static final String PASSWORD = "secret";

    public final SshServer sshd = SshServer.setUpDefaultServer();
    public final List<String> windowSizes = new CopyOnWriteArrayList<>();

    public TestSshServer(final File home) throws IOException {
        sshd.setHost("127.0.0.1");
        // Port 0 lets the OS pick a free port, and after start() sshd.getPort() reports the one
        // actually bound.
        sshd.setPort(0);
        // The host key is generated for this server, so a client meets an unknown key and gets a
        // yes/no question.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(new File(home, ".ssh/authorized_keys").toPath()));
        sshd.setShellFactory(channel -> new WindowWatchingCommand(
                new ProcessShellFactory("/bin/sh", "/bin/sh", "-i").createShell(channel)));
        // Each exec command gets a prefix line that changes to the home folder and exports
        // SHELL=/bin/bash. For example, "echo one; echo two" runs as "cd '<home>' &&
        // SHELL=/bin/bash && export SHELL", a newline, then "echo one; echo two".
        sshd.setCommandFactory((channel, command) -> ProcessShellCommandFactory.INSTANCE.createCommand(channel,
                "cd '" + home.getAbsolutePath() + "' && SHELL=/bin/bash && export SHELL\n" + command));
        // SFTP clients see the home folder as "/".
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
    }

    public int port() {
        return sshd.getPort();
    }

    /**
     * Connects the transport, types "echo WORD-$((40+2))" into its shell and returns the shell's
     * output once "WORD-42" shows, or after 10 s.
     */
    public static String echoThrough(SshTransport transport, String word) throws Exception {
        // StringBuffer because onData appends on the transport's thread while the loop below reads
        // on the test thread.
        final StringBuffer text = new StringBuffer();
        transport.setOnTransportStateChangedListener(new TerminalTransportListener() {
            @Override public void onConnected() { }
            @Override public void onDisconnected() { }
            @Override public void onFail(Exception e) { }
            @Override public void onData(char[] buffer, int length) { text.append(buffer, 0, length); }
            @Override public void onOutput() { }
            @Override public void onInput() { }
            @Override public void onTimeout() { }
        });
        transport.connect();
        // Only the shell's arithmetic turns "$((40+2))" into 42. Finding "WORD-42" therefore
        // proves the shell ran the line, not just echoed the typed input back.
        transport.write(("echo " + word + "-$((40+2))\n").getBytes("UTF-8"));
        // 100 waits of 100 ms is about 10 s. If the word never shows, whatever text arrived is
        // still returned.
        for (int i = 0; i < 100 && text.indexOf(word + "-42") < 0; i++) {
            Thread.sleep(100);
        }
        return text.toString();
    }

    @Override
    public void close() throws IOException {
        // true stops the server at once instead of waiting for open sessions to close.
        sshd.stop(true);
    }

    /**
     * Passes every call through to the wrapped shell. It only adds a WINCH listener when the shell
     * starts.
     */
    private final class WindowWatchingCommand implements Command {
        private final Command shell;

        WindowWatchingCommand(Command shell) {
            this.shell = shell;
        }

        @Override
        public void start(ChannelSession channel, final Environment env) throws IOException {
            // The listener is added before the shell starts, so no window change is missed. Each
            // WINCH logs the environment's COLUMNS and LINES, for example "80x24".
            env.addSignalListener((Channel ch, org.apache.sshd.server.Signal signal) ->
                    windowSizes.add(env.getEnv().get(Environment.ENV_COLUMNS) + "x" + env.getEnv().get(Environment.ENV_LINES)),
                    org.apache.sshd.server.Signal.WINCH);
            shell.start(channel, env);
        }

        @Override
        public void destroy(ChannelSession channel) throws Exception {
            shell.destroy(channel);
        }

        @Override
        public void setInputStream(InputStream in) {
            shell.setInputStream(in);
        }

        @Override
        public void setOutputStream(OutputStream out) {
            shell.setOutputStream(out);
        }

        @Override
        public void setErrorStream(OutputStream err) {
            shell.setErrorStream(err);
        }

        @Override
        public void setExitCallback(ExitCallback callback) {
            shell.setExitCallback(callback);
        }
    }
}
