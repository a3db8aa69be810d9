/*
 * Runs one command on the exec channel it is given through ExecCommandRunner. It splits the output
 * into lines with OutputParser and passes the list to the listener, on whatever thread runs the
 * task.
 */
package com.valmenex.terminal.transport.ssh.history;

import com.valmenex.terminal.util.OutputParser;
import com.jcraft.jsch.ChannelExec;

import java.util.List;

/**
 * Runs a history command on its own exec channel and hands the output lines, last line first,
 * to the listener.
 */
public class ExecCommandTask implements Runnable {

    public interface OnHistoryReadyListener {
        void onHistoryLoaded(List<String> history);
    }

    /**
     * Carries no data. SshSession uses it only to signal that its history loading has finished.
     */
    public interface OnHistoryLoadedListener {
        void onHistoryLoaded();
    }

    private final ChannelExec channel;
    private final String command;
    private final OnHistoryReadyListener listener;

    public ExecCommandTask(ChannelExec channel, String command, OnHistoryReadyListener listener) {
        this.channel = channel;
        this.command = command;
        this.listener = listener;
    }

    @Override
    public void run() {
        String output = new ExecCommandRunner(channel).execute(command);

        // With no listener the command still runs, and its output is discarded.
        if (listener != null) {
            listener.onHistoryLoaded(OutputParser.splitLines(output));
        }
    }
}
