/*
 * Runs a local program on a pseudo-terminal and exposes it as a terminal transport. connect starts
 * the process through PtyProcessHelper, wraps the pty descriptor in streams, and starts a reader
 * thread that decodes output and forwards it through notifyOnData, a waiter thread that blocks
 * until the process exits, and a timer that polls the process state. The reader and waiter request
 * teardown by sending an empty message to a Handler, which calls disconnect on the Handler's
 * thread. disconnect hangs up the process group, joins both threads, closes the streams and
 * descriptor, and resets the process state.
 */
package com.valmenex.terminal.transport.pty;

import android.os.Handler;
import android.os.Message;

import com.valmenex.terminal.transport.core.base.TerminalTransport;
import com.valmenex.terminal.transport.core.base.TransportLogger;
import com.valmenex.terminal.transport.core.types.OsType;
import com.valmenex.terminal.transport.core.types.TerminalSessionType;
import com.valmenex.terminal.transport.core.types.TransportType;
import com.valmenex.terminal.transport.local.shell.PtyProcessHelper;
import com.valmenex.terminal.util.StreamUtils;
import com.valmenex.terminal.util.log.ExceptionLogger;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PtyShellTransport extends TerminalTransport
{
    /**
     * Receives the pty output stream right after connect creates it, before the reader thread
     * starts.
     */
    public interface ProcessStreamListener
    {
        void onStreamReady(FileOutputStream fos);
    }
    private ProcessStreamListener streamListener;
    private Timer timer = new Timer();
    private TransportLogger logger;
    private int processId;
    /**
     * running is polled by the reader thread and cleared by disconnect on another thread; volatile
     * makes that change visible to the reader.
     */
    private volatile boolean running;
    private Handler handler;
    private Thread readerThread;
    private Thread waiterThread;
    private volatile boolean connected;
    private InputStream inputStream;
    private OutputStream outputStream;
    private List<String> environment;

    private String binaryPath;
    private String[] arguments;
    private FileDescriptor ptyFileDescriptor;
    private String charsetName;

    /**
     * Only validates and stores parameters and creates the threads and Handler; nothing runs until
     * connect. The no-argument Handler binds to the Looper of the constructing thread, so
     * construction must happen on a thread that has one.
     */
    public PtyShellTransport(TransportType type, String name, String[] argv, List<String> envp,
                             String charsetName, PtyShellTransport.ProcessStreamListener streamListener)
    {
        super(type);

        // Throw exception if needed parameters is null
        if (name == null || argv == null) {
            throw new NullPointerException("Interpreter name or arguments can not be null!");
        }

        // Set required after this SHELL dependency params
        this.binaryPath = name;
        this.arguments = argv;
        this.environment = envp;
        this.streamListener = streamListener;

        // Create transport logger
        this.logger = new TransportLogger();

        // Set charset
        this.charsetName = charsetName;

        // Init threads
        initThreads();
        // Create process exit waiting thread
        startWaiterThread();
    }

    private void readOutput(InputStream inputStream) throws InterruptedException, IOException
    {
        final int bufferSize = 32 << 10;
        final char buffer[] = new char[bufferSize];

        // Decode the output with the configured charset
        InputStreamReader reader = new InputStreamReader(inputStream, charsetName);

        // Output is decoded with charsetName: an unknown name throws UnsupportedEncodingException,
        // which the reader thread receives as an IOException. Each read takes at most 32 << 10 =
        // 32768 chars.
        while (running)
        {
            // Stops once both the pid and the descriptor have been cleared; the empty message
            // makes the Handler call disconnect.
            if (processId <= 0 && ptyFileDescriptor == null)
            {
                handler.sendEmptyMessage(0);
                break;
            }
            // read blocks until some output arrives; -1 means the pty reached end of stream, which
            // also triggers a disconnect through the Handler.
            int readCount = reader.read(buffer, 0, bufferSize);
            if (readCount < 0)
            {
                handler.sendEmptyMessage(0);
                break;
            }
            else if (readCount > 0)
            {
                this.onDataReceived(buffer, readCount);
                continue;
            }

            // if we got 0 than sleep and wait for data
            Thread.sleep(100);
        }
    }

    private boolean fileExists(String name)
    {
        return new File(name).exists();
    }

    private void startWaiterThread()
    {
        // Reads processId when the thread runs, so it must be started after connect stores the
        // pid; once the process exits, the Handler is asked to disconnect.
        waiterThread = new Thread(() -> {

            PtyProcessHelper.waitFor(processId);
            handler.sendEmptyMessage(0);

        });
    }

    private void initThreads()
    {
        // Init handler
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // disconnect returns early once the transport is no longer connected, so messages
                // from both the reader and the waiter cause only one teardown.
                try

                {
                    disconnect();
                } catch (Exception e)
                {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        };

        // Init reader
        readerThread = new Thread(() -> {

            // An interrupted sleep ends the reader quietly; I/O errors are reported but do not
            // call disconnect directly.
            try {
                readOutput(inputStream);
            } catch (InterruptedException e)
            {
                // do nothing here;
            } catch (IOException e)
            {
                ExceptionLogger.getInstance().getHandler().handleThrowable(e);
                ThrowableExtension.printStackTrace(e);
            }

        });
    }

    private void startDisconnectWatcher()
    {
        // Polls every 200 ms from the start; once either the pid or the descriptor is cleared, it
        // stops itself, cancels the timer and reports disconnection a second later through the
        // Handler.
        timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                if (processId <= 0 || ptyFileDescriptor == null)
                {
                    cancel();

                    if (timer != null)
                    {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }
                    handler.postDelayed(() -> PtyShellTransport.this.notifyOnDisconnected(), 1000);
                }
            }
        }, 0, 200);
    }

    protected void onDataReceived(char buffer[], int readCount)
    {
        notifyOnData(buffer, readCount);
    }

    @Override
    public void connect() throws Exception
    {

        // One-element array used as an out parameter that createSubprocess fills with the child
        // pid.
        final int[] processId = new int[1];

        // Set some additional environment variables
        environment.add("TERM=" + this.getTerminalSessionType().getTerminalType());
        // TERM comes from the current terminal session type and PATH is copied from this process;
        // both are appended to the list passed to the constructor.
        environment.add("PATH=" + System.getenv("PATH"));

        // Convert environment as a list into string array
        String[] envp = new String[this.environment.size()];
        envp = this.environment.toArray(envp);

        if (fileExists(this.binaryPath))
        {
            this.ptyFileDescriptor = PtyProcessHelper.createSubprocess(this.binaryPath, this.arguments, envp, processId);
            // Initial window until the first resize: height 40, width 60, pixel width 1000, pixel
            // height 1400, in setPtyWindowSize's argument order.
            PtyProcessHelper.setPtyWindowSize(this.ptyFileDescriptor, 40, 60, 1000, 1400);

            this.processId = processId[0];

            // A pid of 0 or less, or a null descriptor, means the launch failed; the failure is
            // reported through notifyOnFail rather than thrown.
            if (this.processId > 0 && this.ptyFileDescriptor != null)
            {
                // Process successfully created, prepare
                // streams to provide data pumping
                this.inputStream = new FileInputStream(this.ptyFileDescriptor);
                this.outputStream = new FileOutputStream(this.ptyFileDescriptor);

                // Callback about stream is ready
                if (streamListener != null)
                {
                    this.streamListener.onStreamReady((FileOutputStream) this.outputStream);
                }

                // Disconnect process watcher
                this.startDisconnectWatcher();

                // Process successfully created, let's go and set proper flags

                this.running = true;

                // running was set just above because the reader's loop would exit at once while it
                // is false.
                this.readerThread.start();

                this.connected = true;

                this.waiterThread.start();

                notifyOnConnected();

                notifyOnMetadata();
            } else
            {
                notifyOnFail(new IllegalStateException("Process can not be launched, it seems something going bad"));
            }
        } else
        {
            notifyOnFail(new FileNotFoundException("Binary file is not exist"));
        }
    }

    /**
     * The process group is hung up before the joins, because the reader join only finishes once
     * read returns and the waiter join only once the process exits.
     */
    @Override
    public void disconnect() throws Exception
    {
        if (!isConnected())
            return;

        // HUP the process group
        PtyProcessHelper.hangupProcessGroup(this.processId);

        // Stop reading thread
        this.running = false;

        try
        {
            this.readerThread.join();
        } catch (InterruptedException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        // Close input and output streams here
        StreamUtils.closeInputStream(inputStream);
        StreamUtils.closeOutputStream(outputStream);

        final FileDescriptor fd = ptyFileDescriptor;
        PtyProcessHelper.close(fd);

        try
        {
            this.waiterThread.join();
        } catch (InterruptedException e)
        {
            ThrowableExtension.printStackTrace(e);
        }


        this.connected = false;

        if (timer != null)
        {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        // Drops pending disconnect messages and any delayed notification posted by the timer, so
        // disconnection is reported only by the call below.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        this.processId = 0;

        this.ptyFileDescriptor = null;

        // Notify
        notifyOnDisconnected();
    }

    @Override
    public List<String> getHistoryCommands()
    {
        return new ArrayList<>();
    }

    @Override
    public TransportLogger getLogger()
    {
        return this.logger;
    }

    @Override
    public OsType getOSType()
    {
        return OsType.Android;
    }

    @Override
    public boolean isConnected()
    {
        return this.connected;
    }

    @Override
    protected void onTerminalSessionTypeUpdate(TerminalSessionType sessionType)
    {
        // Do nothing here
    }

    /**
     * Applies the size to the pty only when connected, but returns true in both cases, so resize
     * records the dimensions even before connect.
     */
    @Override
    protected boolean resizeImpl(int height, int width, int pixelWidth, int pixelHeight)
    {
        if (this.connected)
        {
            final FileDescriptor fd = this.ptyFileDescriptor;
            PtyProcessHelper.setPtyWindowSize(fd, height, width, pixelWidth, pixelHeight);
            return true;
        }
        return true;
    }

    @Override
    public void write(byte[] bytes)
    {
        // Writes are dropped while disconnected; a write error is logged and reported through
        // notifyOnFail but does not disconnect.
        if (this.connected)
        {
            try
            {
                this.outputStream.write(bytes);
                this.outputStream.flush();
            } catch (IOException e)
            {
                ThrowableExtension.printStackTrace(e);
                ExceptionLogger.getInstance().getHandler().handleThrowable(e);
                notifyOnFail(e);
            }
        }
    }
}
