/*
 * Runs one command on an SSH exec channel and returns what the command wrote to the channel's
 * input stream as a string. execute sets the command, takes the input stream, connects, collects
 * output through readOutput, then disconnects and closes the stream. JSch and I/O errors are
 * logged, and whatever result was reached is returned, "" if none. Each runner wraps one channel.
 */
package com.valmenex.terminal.transport.ssh.history;

import com.valmenex.terminal.util.StreamUtils;
import com.valmenex.terminal.util.log.ExceptionLogger;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.io.InputStream;

class ExecCommandRunner {

    private final ChannelExec channel;

    ExecCommandRunner(ChannelExec channel) {
        this.channel = channel;
    }

    /**
     * On a channel that is already closed, it drains only the bytes available now. Otherwise it
     * keeps reading until the channel reports disconnected, and a -1 from read just loops back to
     * that check. Each chunk of up to 1024 bytes is decoded on its own with the default charset.
     */
    private String readOutput(Channel channel, InputStream io) throws IOException {
        String output = "";
        byte[] tmp = new byte[1024];
        StringBuilder string = new StringBuilder();

        if(channel.isClosed()) {
            while(io.available() > 0) {
                int i = io.read(tmp);
                if(i < 0) {
                    continue;
                }

                output = new String(tmp, 0, i);
                string.append(output);
            }
        } else {
            while(true) {
                if(!channel.isConnected()) {
                    break;
                }

                int i = io.read(tmp);
                if(i < 0) {
                    continue;
                }

                output = new String(tmp, 0, i);
                string.append(output);
            }
        }

        @SuppressWarnings("unused")
        int exitStatus = channel.getExitStatus();

        return string.toString();
    }

    /**
     * A null channel yields "" without running anything.
     */
    String execute(String cmd) {
        String result = "";

        if(channel != null) {
            channel.setCommand(cmd);

            try {
                // The stream is taken before connect, so output sent right after the command
                // starts is not lost.
                InputStream io = channel.getInputStream();

                channel.connect();

                result = readOutput(channel, io);

                if(channel.isConnected()) {
                    channel.disconnect();
                }

                StreamUtils.closeInputStream(io);
            } catch (JSchException e) {
                ExceptionLogger.getInstance().getHandler().handleThrowable(e);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
