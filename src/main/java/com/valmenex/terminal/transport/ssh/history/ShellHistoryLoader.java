package com.valmenex.terminal.transport.ssh.history;

import com.valmenex.terminal.transport.core.types.OsType;
import com.valmenex.terminal.transport.ssh.HostKeyStore;
import com.valmenex.terminal.transport.ssh.HostModelSource;
import com.valmenex.terminal.transport.ssh.core.session.ChannelSession;
import com.valmenex.terminal.transport.ssh.core.types.ChannelKind;
import com.valmenex.terminal.transport.ssh.core.types.ShellType;
import com.valmenex.terminal.util.OutputParser;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * ShellHistoryLoader extends ChannelSession to detect the remote OS and shell
 * and to load the shell history.
 */
public class ShellHistoryLoader extends ChannelSession {

    /**
     * When set, a history command runs on its own exec channel once the session connects.
     */
    private String command;
    private ExecCommandTask.OnHistoryReadyListener callback;

    private OsType osType = OsType.Unknown;
    private ShellType shellType = ShellType.unknown;

    private List<String> history = new ArrayList<>();

    private boolean fetchEnabled = true;
    private boolean detectOsEnabled = true;

    /**
     * Construct SSH session.
     *  @param host       Host to connect to
     * @param port       Port on the host
     * @param username   Username to log in as
     * @param password   Password for normal login
     * @param publicKey  Public key as OpenSSH string
     * @param passphrase Passphrase for private key
     * @param proxy      Proxy settings
     * @param serverAliveInterval Interval which is used to check whether connection is alive
     * @param serverAliveCountMax Maximum number of re-tries after connection timeout
     */
    public ShellHistoryLoader(String host, int port, String username, String password,
                              String publicKey, String passphrase, String privateKey,
                              HostKeyStore proxy, HostModelSource hostModelSource,
                              int serverAliveInterval, int serverAliveCountMax, int timeout) {
        this(host, port, username, password, publicKey, passphrase, privateKey, proxy,
             hostModelSource, serverAliveInterval, serverAliveCountMax, timeout, ChannelKind.Exec);
    }

    /**
     * Construct SSH session.
     *
     * @param host       Host to connect to
     * @param port       Port on the host
     * @param username   Username to log in as
     * @param password   Password for normal login
     * @param publicKey  Public key as OpenSSH string
     * @param passphrase Passphrase for private key
     * @param proxy      Proxy settings
     * @param serverAliveInterval Interval which is used to check whether connection is alive
     * @param serverAliveCountMax Maximum number of re-tries after connection timeout
     */
    public ShellHistoryLoader(String host, int port, String username, String password,
                              String publicKey, String passphrase, String privateKey,
                              HostKeyStore proxy,
                              HostModelSource hostModelSource, int serverAliveInterval,
                              int serverAliveCountMax, int timeout, ChannelKind channelKind) {
        super(host, port, username, password,
                publicKey, passphrase, privateKey, proxy, hostModelSource, serverAliveInterval,
                serverAliveCountMax, timeout, channelKind);
    }

    private void setHistory(List<String> history, ExecCommandTask.OnHistoryLoadedListener runnable) {
        this.history.clear();
        this.history.addAll(history);

        runnable.onHistoryLoaded();
    }

    private void runHistoryThread(Session session) {
        Channel channel = openChannel(session, ChannelKind.Exec);

        if (channel != null) {
            // Runs in a new thread so that connectSession returns without waiting for the command.
            ExecCommandTask thread = new ExecCommandTask((ChannelExec) channel, command, callback);
            new Thread(thread).start();
        }
    }

    private void setOsType(String type) {
        this.osType = OutputParser.detectSessionType(type);
    }

    private void setShellType(String type) {
        this.shellType = OutputParser.detectShell(type);
    }

    /**
     * Returns "Unknown" when detection is turned off; otherwise it returns the raw uname and
     * release output for OutputParser to read.
     */
    private String fetchOsName() {
        String osName = OsType.Unknown.name();

        if (detectOsEnabled) {
            // Unlike the other fetches this has no null check, so a failed open ends up passing
            // null to ExecCommandRunner, which then returns an empty string.
            ChannelExec channel = (ChannelExec) openChannel(session, ChannelKind.Exec);
            osName = new ExecCommandRunner(channel).
                execute("HISTFILE=;SA_OS_TYPE=\"Linux\"\nREAL_OS_NAME=`uname`" +
                        "\nif [ \"$REAL_OS_NAME\" != \"$SA_OS_TYPE\" ] ;" +
                        "\nthen\n\techo `uname` \nelse" +
                        "\nDISTRIB_ID=\\\"`cat /etc/*release`\\\"\n\techo $REAL_OS_NAME;" +
                        "\n\techo $DISTRIB_ID;\nfi;\nexit;\n");
        }

        return osName;
    }

    private Observable<String> fetchShell() {
        return Observable.fromCallable(() -> {
            String shell = "";

            if(fetchEnabled) {
                ChannelExec channel = (ChannelExec) openChannel(session, ChannelKind.Exec);
                if (channel != null) {
                    shell = new ExecCommandRunner(channel).execute("HISTFILE=;echo $SHELL;\nexit;\n");
                }
            }

            return shell;
        });
    }

    private Observable<List<String>> fetchHistory() {
        return Observable.fromCallable(() -> {
            List<String> history = new ArrayList<>();

            if(fetchEnabled) {
                ChannelExec channel = (ChannelExec) openChannel(session, ChannelKind.Exec);

                if (channel != null) {
                    // Every shell other than bash reads the zsh history file; the short sleep
                    // before the channel closes gives the output time to be read.
                    String command = (shellType == ShellType.bash) ?
                        "cat .bash_history;\nsleep .3;\n" : "cat .zsh_history;\nsleep .3;\n";
                    String response = new ExecCommandRunner(channel).execute(command);
                    history.addAll(OutputParser.splitLines(response));
                }
            }

            return history;
        });
    }

    @Override
    protected void prepareChannel(Channel channel, ChannelKind channelKind) throws IOException {
        // Stub for interface
    }

    /**
     * The steps run in order: OS detection, then shell detection, then history loading. The
     * history choice depends on the shellType that setShellType stored earlier.
     */
    public void loadHistory(ExecCommandTask.OnHistoryLoadedListener callback) {
        Observable.fromCallable(this::fetchOsName)
                .doOnNext((Consumer<String>) this::setOsType)
                .flatMap(osType -> {
                    return fetchShell();
                })
                .doOnNext((Consumer<String>) this::setShellType)
                .flatMap(shellType -> {
                    return fetchHistory();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(history -> setHistory(history, callback));
    }

    @Override
    protected void onChannelConnected(ChannelKind channelKind) {
        // Stub for interface
    }

    @Override
    protected void connectSession(Session session) throws IOException {
        super.connectSession(session);

        if (command != null) {
            runHistoryThread(session);
        }
    }

    public void setCommand(String command, ExecCommandTask.OnHistoryReadyListener callback) {
        this.command = command;
        this.callback = callback;
    }

    public void setFetchOptions(boolean detectOsEnabled, boolean fetchEnabled) {
        this.detectOsEnabled = detectOsEnabled;
        this.fetchEnabled = fetchEnabled;
    }

    public OsType getOsType() {
        return osType;
    }

    public List<String> getHistory() {
        return history;
    }

    @Override
    protected void beforeDisconnect() {

    }

    @Override
    protected void afterDisconnect() throws JSchException {

    }
}
