/*
 * Starts telnet, local-shell and mosh sessions through ConnectionLauncher as the hosts list does,
 * then types into the terminal view and waits for expected text in the emulator's screen buffer.
 * Each test picks its transport through the saved host's properties. Telnet properties point at a
 * small loopback telnet server defined here, a host with empty LocalProperties runs a local shell,
 * and an SSH host with useMosh set goes to an in-process SSH server whose command factory launches
 * this machine's mosh-server. Polling and started-activity lookup come from MainScreen helpers,
 * and teardown closes every screen and session.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import static com.server.auditor.ssh.client.navigation.MainScreen.await;
import static com.server.auditor.ssh.client.navigation.MainScreen.nextStarted;
import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfoActivity;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;
import com.valmenex.terminal.emulator.TerminalEmulator;
import com.valmenex.terminal.transport.ssh.TestSshServer;

import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Telnet, local shell and mosh sessions as ConnectionLauncher starts them through SessionManager,
 * read from the terminal screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherSessionKindsTest {

    /**
     * A per-test directory: the mosh test's server root and the place its mosh-server log is
     * written.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void closeScreensAndSessions() {
        MainScreen.closeAll();
    }

    /** Connects as the host list does and returns the terminal screen's page of the session. */
    private TerminalSession open(Host host, boolean answerHostKey) throws Exception {
        // Only SSH connections ask about a host key, so telnet and local sessions pass false.
        ConnectionLauncher.connect(Robolectric.buildActivity(Activity.class).setup().get(), host);
        if (answerHostKey) {
            nextStarted(SshUserInfoActivity.class);
            ShadowDialog.getLatestDialog().findViewById("custom_positive_button".hashCode()).performClick();
        }
        TerminalActivity activity = nextStarted(TerminalActivity.class);
        // The session page is added as a fragment after the activity starts, so the list is polled
        // before get(0) is read.
        await("page shown", () -> activity.getSupportFragmentManager().getFragments().size() > 0);
        return (TerminalSession) activity.getSupportFragmentManager().getFragments().get(0);
    }

    private static TerminalEmulator emulator(TerminalSession page) {
        // The emulator is reached through the view's terminal session; its buffer holds the text
        // the screen shows.
        return page.getTerminalView().getTerminalSession().getEmulator();
    }

    private static void awaitScreen(TerminalSession page, String text) throws Exception {
        try {
            await("screen shows " + text, () -> emulator(page).getBuffer().toString().contains(text));
        } catch (AssertionError e) {
            // A failed wait is rethrown with the whole screen buffer appended, so the failure
            // shows what the terminal displayed.
            throw new AssertionError(e.getMessage() + " in\n" + emulator(page).getBuffer());
        }
    }

    private static Host save(String address, SshProperties ssh, TelnetProperties telnet) {
        // The tests pass either SSH or telnet properties, never both; the host is read back by its
        // new id so it carries its database identity.
        long id = new ApiAdapter<>(AppComponent.getInstance().getHostsDBAdapter()).postItem(
                new HostDBModel("test", address, null, null, ssh, telnet));
        return AppComponent.getInstance().getHostsDBAdapter().getApplicationModel(id);
    }

    @Test
    public void telnetHostTalksToTheServerWithTerminalTypeAndSizeAndItsCloseIsReported() throws Exception {
        try (TelnetServer server = new TelnetServer()) {
            TelnetProperties telnet = new TelnetProperties();
            // The server socket was bound to port 0, so the real ephemeral port is read from it.
            telnet.setPort(server.socket.getLocalPort());
            TerminalSession page = open(save("127.0.0.1", null, telnet), false);

            // The emulator's columns and rows, for example 80x24, are what the server must report
            // back after reading the window-size reply.
            String size = emulator(page).getColumns() + "x" + emulator(page).getRows();
            // A line ends with \r, as telnet typing sends it; the server answers each non-empty
            // line.
            page.getTerminalView().sendText("hello\r");
            // vt100 is the terminal type the client must have reported to the server.
            awaitScreen(page, "got hello as vt100 " + size);

            page.getTerminalView().sendText("bye\r");
            // bye makes the server return and close the socket; the wait ends once the terminal is
            // finishing and no session remains.
            await("closed", () -> page.getActivity().isFinishing() && SessionManager.getInstance().getActiveSessionIds().isEmpty());
        }
    }

    @Test
    public void localShellRunsCommandsFollowsResizesAndEndsOnExit() throws Exception {
        TerminalSession page = open(new Host(new LocalProperties()), false);
        // $((6*7)) is expanded by the shell, so 42 on screen proves a shell ran the command, not
        // that the typed text was echoed.
        page.getTerminalView().sendText("echo local-$((6*7))\n");
        awaitScreen(page, "local-42");

        // stty size prints rows then columns, so seeing 17 53 shows the first two arguments
        // reached the shell's terminal as rows and columns.
        page.getTerminalView().getTerminalSession().resize2(17, 53, 530, 340);
        page.getTerminalView().sendText("stty size\n");
        awaitScreen(page, "17 53");

        page.getTerminalView().sendText("exit\n");
        await("ended", () -> page.getActivity().isFinishing() && SessionManager.getInstance().getActiveSessionIds().isEmpty());
    }

    @Test
    public void moshHostStartsMoshServerOverSshAndRunsOverUdp() throws Exception {
        // The command factory sends mosh-server's stderr into this log, wrapping the client's
        // requested command between the locale prefix and the appended loopback arguments; the
        // finally block reads the pid from it.
        File log = new File(folder.getRoot(), "mosh-server.log");
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            // This machine's mosh-server, on loopback, with a UTF-8 locale; its pid goes to the log.
            server.sshd.setCommandFactory((channel, command) -> ProcessShellCommandFactory.INSTANCE.createCommand(channel,
                    "LANG=C.UTF-8 " + command + " -i 127.0.0.1 2>'" + log + "'"));
            IdentityDBModel identity = new IdentityDBModel(USER, PASSWORD, "", false);
            AppComponent.getInstance().getIdentityApiAdapter().postItem(identity);
            // The JSON sets only useMosh; identity and port are set on the parsed object
            // afterwards.
            SshProperties ssh = new Gson().fromJson("{\"useMosh\": true}", SshProperties.class);
            ssh.setIdentity(identity.convertToIdentity());
            ssh.setPort(server.port());

            // true, because the SSH leg that starts mosh-server asks about the host key.
            TerminalSession page = open(save("127.0.0.1", ssh, null), true);
            page.getTerminalView().sendText("echo mosh-$((6*7))\r");
            awaitScreen(page, "mosh-42");
            // The session is closed before the server, and the half-second sleep gives the close
            // time to run on other threads.
            SessionManager.getInstance().closeSession(page.getSessionId(), true);
            Thread.sleep(500);
        } finally {
            // Runs even when the test fails: an absent log reads as empty, find then fails and the
            // assertion reports that mosh-server never started; otherwise the logged pid is killed
            // so no server process outlives the test.
            Matcher pid = Pattern.compile("pid = (\\d+)").matcher(log.exists()
                    ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "");
            assertTrue("mosh-server started", pid.find());
            new ProcessBuilder("sh", "-c", "kill " + pid.group(1)).start().waitFor();
        }
    }

    /**
     * A telnet server on loopback: asks the terminal type and window size, answers each typed line
     * with "got LINE as TYPE COLUMNSxROWS" and closes on "bye".
     */
    private static final class TelnetServer implements AutoCloseable {
        /**
         * Bound to the loopback address on port 0 with a backlog of 1, so the system picks a free
         * port and only one client is served.
         */
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());

        TelnetServer() throws IOException {
            // serve runs on its own thread, blocked in accept until the terminal connects.
            new Thread(this::serve).start();
        }

        private void serve() {
            try (Socket client = socket.accept()) {
                InputStream in = client.getInputStream();
                OutputStream out = client.getOutputStream();
                // IAC DO TERMINAL-TYPE, IAC DO NAWS, IAC SB TERMINAL-TYPE SEND IAC SE
                out.write(new byte[] {-1, -3, 24, -1, -3, 31, -1, -6, 24, 1, -1, -16});
                String type = "";
                String size = "";
                StringBuilder line = new StringBuilder();
                // Reads one byte at a time until end of stream; read returns 0 to 255 here, unlike
                // the signed byte literals written above.
                for (int b = in.read(); b >= 0; b = in.read()) {
                    // A 255 byte starts a command, and the byte after it decides how many more
                    // bytes belong to it.
                    if (b == 255) {
                        int command = in.read();
                        if (command == 250) {
                            ByteArrayOutputStream sub = new ByteArrayOutputStream();
                            // For 250, bytes up to the next 255 are collected as the body, and the
                            // byte after that 255 is skipped.
                            for (int c = in.read(); c != 255; c = in.read()) {
                                sub.write(c);
                            }
                            in.read();
                            byte[] s = sub.toByteArray();
                            // A body starting with 24 holds text from offset 2 on; one starting
                            // with 31 holds two big-endian 16-bit numbers, so 31, 0, 80, 0, 24
                            // gives 80x24.
                            if (s[0] == 24) {
                                type = new String(s, 2, s.length - 2, StandardCharsets.US_ASCII);
                            } else if (s[0] == 31) {
                                // & 255 undoes Java's signed bytes, so a stored -56 counts as 200.
                                size = ((s[1] & 255) << 8 | s[2] & 255) + "x" + ((s[3] & 255) << 8 | s[4] & 255);
                            }
                        } else if (command >= 251) {
                            // Commands 251 and above carry one more byte, read and ignored; any
                            // other command carries none.
                            in.read();
                        }
                    } else if (b == '\r' || b == '\n') {
                        // Returning leaves the try block, which closes the client socket so the
                        // terminal sees the connection end.
                        if ("bye".contentEquals(line)) {
                            return;
                        }
                        // Empty lines, such as the second half of a \r\n pair, get no answer.
                        if (line.length() > 0) {
                            out.write(("got " + line + " as " + type + " " + size + "\r\n").getBytes(StandardCharsets.US_ASCII));
                        }
                        line.setLength(0);
                    } else if (b != 0) {
                        // Zero bytes are skipped; every other byte is added to the line as a
                        // character.
                        line.append((char) b);
                    }
                }
            } catch (IOException e) {
                // the test ends
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the listening socket makes a pending accept throw, and serve's catch absorbs
            // that.
            socket.close();
        }
    }
}
