/*
 * Binds a terminal transport to a terminal emulator and moves data both ways on two worker
 * threads. Incoming chunks from the transport listener are queued in pendingChunks and consumed by
 * the parser thread, which renders them through an OutputWriter and refreshes the completion
 * controller. Outgoing keys and text pass through the optional completion controller and are then
 * encoded and written to the transport on a looper-backed write thread, which also carries resize
 * requests. The write thread starts on the first connected callback and the parser thread on the
 * first data chunk; onTransportDisconnected stops and joins both.
 */
package com.valmenex.terminal.session;

import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.KeyEncoder;
import com.valmenex.terminal.KeyShortcut;
import com.valmenex.terminal.TerminalCallback;
import com.valmenex.terminal.TerminalKey;
import com.valmenex.terminal.completion.CompletionController;
import com.valmenex.terminal.completion.CursorProvider;
import com.valmenex.terminal.emulator.ScreenListener;
import com.valmenex.terminal.emulator.TerminalEmulator;
import com.valmenex.terminal.emulator.TerminalFactory;
import com.valmenex.terminal.connection.base.AbstractConnector;
import com.valmenex.terminal.connection.base.ConnectParams;
import com.valmenex.terminal.session.core.type.SessionType;
import com.valmenex.terminal.transport.core.base.TerminalTransport;
import com.valmenex.terminal.transport.core.listener.callback.TerminalTransportListener;
import com.valmenex.terminal.transport.core.types.OsType;
import com.valmenex.terminal.transport.core.types.TerminalSessionType;
import com.valmenex.terminal.transport.core.types.TransportType;
import com.valmenex.terminal.util.log.ExceptionLogger;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import timber.log.Timber;

public final class TerminalSession extends AbstractConnector<TerminalTransport> {

    /**
     * Only the parser thread writes through this, feeding incoming text into the emulator.
     */
    private com.valmenex.terminal.parser.OutputWriter writer;
    private TerminalEmulator emulator;

    /**
     * Stored from the constructor and passed in the width and height positions of transport.resize
     * in onConnected.
     */
    private int columns;
    private int rows;

    private ScreenListener sizeListener;

    private com.valmenex.terminal.completion.CompletionController inputHandler;

    /**
     * Both are created with the session, but the thread starts only on the first onData callback.
     */
    private ParserRunnable parser = new ParserRunnable();
    private Thread parseThread = new Thread(parser);

    /**
     * Runs the transport writes from sendChars and the transport resizes from resize2 in posting
     * order.
     */
    private WriteThread writeThread = new WriteThread();

    private String encoding = "UTF-8";

    private int historySize;

    /**
     * Hand-off queue between the transport's data callback (producer) and the parser thread
     * (consumer); it is also the monitor that both sides wait and notify on.
     */
    private final Queue<String> pendingChunks = new LinkedList<String>();

    private long rxBytes = 0;
    private long txBytes = 0;

    private ExitCallback exitListener;

    private com.valmenex.terminal.completion.CursorProvider cursorProvider;

    public TerminalSession(int emulatorColumns,
                           int emulatorRows,
                           int columns,
                           int rows,
                           TerminalTransport transport) {
        super(SessionType.Terminal, transport);
        // connectParams is inherited; this instance only keeps the latest received and sent
        // totals.
        connectParams = new ConnectParams() {
            @Override
            public void onDataCountersChanged(long rx, long tx) {
                TerminalSession.this.rxBytes = rx;
                TerminalSession.this.txBytes = tx;
            }
        };
        initialize(emulatorColumns, emulatorRows, columns, rows, transport);
    }

    private void initialize(int emulatorColumns, int emulatorRows, int columns, int rows, TerminalTransport transport) {
        this.columns = columns;
        this.rows = rows;
        // The emulator kind comes from the transport's terminal session type, and emulatorColumns
        // and emulatorRows set its initial grid.
        this.emulator = TerminalFactory.create(transport.getTerminalSessionType().getEmulatorType(), emulatorColumns, emulatorRows);
        this.emulator.setTerminalCallback(emulatorCallback);
        this.transport = transport;
        this.transport.setOnTransportStateChangedListener(transportListener);
        this.writer = new com.valmenex.terminal.parser.OutputWriter(emulator);
        this.cursorProvider = createCursorProvider();
    }

    private CursorProvider createCursorProvider() {
        return new CursorProvider() {
            @Override
            public long[] getCurrentLine() {
                return emulator.getCurrentLine();
            }

            @Override
            public int getCursorOffset() {
                // Linear cell offset of the cursor: with 80 buffer columns and the cursor at x 5,
                // y 2, the result is 80*2+5 = 165.
                return emulator.getBuffer().getColumns() * emulator.getCursorY() + emulator.getCursorX();
            }
        };
    }

    @Override
    protected void onConnected() {
        transport.resize(emulator.getRows(), emulator.getColumns(), columns, rows);
    }

    /**
     * The control form comes from KeyEncoder, and ESC (27) goes out as a separate single-char
     * sendChars call. Each call therefore passes through the completion controller's handleChar,
     * which can swallow either char.
     */
    public void sendKey(char key, boolean ctrl, boolean escape) {
        if (ctrl) {
            key = KeyEncoder.toControlChar(key);
        }

        if (escape) {
            this.sendChars(new char[] {27});
        }

        this.sendChars(new char[] { key } );
    }

    public void setHistorySize(int historySize) {
        this.historySize = historySize;
    }

    public int getHistorySize() {
        return historySize;
    }

    /**
     * A non-null controller receives the cursor provider; null turns off completion handling in
     * sendChars and in the parser loop.
     */
    public void setInputHandler(com.valmenex.terminal.completion.CompletionController inputHandler) {
        this.inputHandler = inputHandler;
        if (this.inputHandler != null) {
            this.inputHandler.setBuffer(cursorProvider);
        }
    }

    /**
     * Terminal keys are encoded through sendInput. Other keys map to one literal char or to a Ctrl
     * combination through sendKey, and any kind or key not listed is ignored.
     */
    public void handleKey(KeyShortcut shortcut) {

        if (shortcut.resolveKind() == KeyShortcut.ShortcutKind.Terminal_Key) {
            sendInput(shortcut.getTerminalKey());
        } else if (shortcut.resolveKind() == KeyShortcut.ShortcutKind.Other_Key) {
            KeyShortcut.OtherKey otherKey = shortcut.getOtherKey();
            if (otherKey == KeyShortcut.OtherKey.Tab) {
                sendChars(new char[] {'\t'});
            } else if (otherKey == KeyShortcut.OtherKey.Colon) {
                sendChars(new char[] {':'});
            } else if (otherKey == KeyShortcut.OtherKey.Dot) {
                sendChars(new char[] {'.'});
            } else if (otherKey == KeyShortcut.OtherKey.Slash) {
                sendChars(new char[] {'/'});
            } else if (otherKey == KeyShortcut.OtherKey.Space) {
                sendChars(new char[] {' '});
            } else if (otherKey == KeyShortcut.OtherKey.Dollar) {
                sendChars(new char[] {'$'});
            } else if (otherKey == KeyShortcut.OtherKey.Minus) {
                sendChars(new char[] {'-'});
            } else if (otherKey == KeyShortcut.OtherKey.Question) {
                sendChars(new char[] {'?'});
            } else if (otherKey == KeyShortcut.OtherKey.CtrlC) {
                sendKey('c', true, false);
            } else if (otherKey == KeyShortcut.OtherKey.CtrlL) {
                sendKey('l', true, false);
            } else if (otherKey == KeyShortcut.OtherKey.CtrlX) {
                sendKey('x', true, false);
            } else if (otherKey == KeyShortcut.OtherKey.CtrlZ) {
                sendKey('z', true, false);
            }
        }
    }


    private class WriteThread extends Thread {
        private Handler handler;

        /**
         * Looper.myLooper is the calling thread's looper, so this stops the write thread only when
         * it runs on that thread, which is why onTransportDisconnected posts it.
         */
        public void quitLooper() {
            Looper looper = Looper.myLooper();
            if (looper != null)
                looper.quit();
        }

        /**
         * Polls every 10 ms; wait releases this monitor so that run can enter its synchronized
         * block and set the handler. If the thread is not alive before the handler exists, or the
         * wait is interrupted, the runnable is not posted.
         */
        public synchronized void post(Runnable runnable) {
            // Started just now: the handler comes as the thread prepares its looper.
            while (handler == null && isAlive()) {
                try {
                    wait(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (handler != null)
                handler.post(runnable);
        }

        @Override
        public void run() {
            // Looper.prepare must come before new Handler(), which binds to this thread's looper.
            Looper.prepare();
            synchronized (this) {
                handler = new Handler();
            }
            Looper.loop();
        }
    }

    /**
     * Each pass drains everything queued into its private chunks queue, joins it into one string
     * and renders it.
     */
    class ParserRunnable implements Runnable {
        private Queue<String> chunks = new LinkedList<String>();
        volatile boolean running;

        @Override
        public void run() {
            Thread.currentThread().setName("Parser Thread");
            running = true;
            String data;
            while (running) {
                synchronized (pendingChunks) {
                    // Waits only while the queue is empty and is woken by onData or
                    // onTransportDisconnected. An interrupt is printed and the pass continues.
                    if (pendingChunks.isEmpty()) {
                        try {
                            pendingChunks.wait();
                        } catch (InterruptedException e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                    chunks.addAll(pendingChunks);
                    pendingChunks.clear();
                    // Wakes a reader that is blocked in onData at the 50-chunk limit, now that the
                    // queue is empty.
                    pendingChunks.notify();
                    data = "";
                }

                // Joining happens outside the lock so the reader can keep queuing: chunks "ab" and
                // "cd" become "abcd" for one write. If running turns false, chunks left in the
                // local queue are not rendered.
                while (!chunks.isEmpty() && running) {
                    data += chunks.poll();
                }

                writer.write(data);
                emulator.notifyCursorChanged();

                if (inputHandler != null) {
                    inputHandler.refresh();
                }

                // The flag is cleared before the exit listener gets the text, so each pending text
                // is reported once.
                if (emulator.isPendingTextSet()) {
                    emulator.setPendingTextSet(false);
                    if (exitListener != null) {
                        exitListener.onPendingText(emulator.getPendingText());
                    }
                }
            }
        }
    }

    private TerminalTransportListener transportListener = new TerminalTransportListener() {
        @Override
        public void onConnected() {
            // A Thread cannot be started twice, so later connected callbacks skip the start.
            if (writeThread.getState() == Thread.State.NEW) {
                writeThread.start();
            }
            TerminalSession.this.notifyConnected();
        }

        @Override
        public void onFail(Exception e) {
            TerminalSession.this.getLogger().info(e.getMessage());
            TerminalSession.this.notifyError(e);
        }

        @Override
        public void onData(char[] chunk, int startPosition) {
            if (parseThread.getState() == Thread.State.NEW) {
                parseThread.start();
            }
            // startPosition is the count of valid chars from the start of chunk; 12 takes chunk[0]
            // through chunk[11].
            String data = new String(chunk, 0, startPosition);
            synchronized (pendingChunks) {
                pendingChunks.add(data);
                pendingChunks.notify();
                // With 50 or more chunks queued, this callback blocks the transport's calling
                // thread. An interrupt there goes to Crashlytics and the chunk stays queued.
                try {
                    // hold the reader back until the parser drains the queue
                    if (pendingChunks.size() >= 50) {
                        pendingChunks.wait();
                    }
                } catch (InterruptedException e) {
                    Crashlytics.logException(e);
                }
            }
        }

        @Override
        public void onDisconnected() {
            Timber.d("onDisconnected()");
            TerminalSession.this.notifyDisconnected();
        }

        @Override
        public void onOutput() {
            TerminalSession.this.notifyOutput();
        }

        /** The remote OS, shell and history have been read: told to the listener as output. */
        @Override
        public void onMetadata() {
            TerminalSession.this.notifyOutput();
        }

        @Override
        public void onInput() {
            TerminalSession.this.notifyInput();
        }

        @Override
        public void onTimeout() {
            TerminalSession.this.notifyTimeout();
        }
    };

    /**
     * Kept for the emulator callback's onResize and also given to the emulator itself.
     */
    public void setSizeListener(ScreenListener sizeListener) {
        this.sizeListener = sizeListener;
        this.emulator.setScreenListener(sizeListener);
    }

    public void setExitListener(ExitCallback exitListener) {
        this.exitListener = exitListener;
    }

    /**
     * Sends nothing while disconnected or when KeyEncoder returns null for the key.
     */
    public void sendInput(TerminalKey terminalKey) {
        if (transport.isConnected()) {
            char[] code = KeyEncoder.encode(terminalKey);
            if (code != null) {
                sendChars(code);
            }
        }
    }

    @Override
    protected void onError(Exception e) {
        getLogger().info(e.getMessage());
        this.notifyError(e);
    }

    public void sendText(String text) {
        if (transport.isConnected()) {
            sendChars(text.toCharArray());
        }
    }

    private boolean paused = false;

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * A single char goes to handleChar first and is not sent if that returns true. Longer input is
     * reported to handleText but is always sent.
     */
    public void sendChars(final char... chars) {
        if (transport.isConnected()) {
            final String data = new String(chars);
            if (inputHandler != null) {
                if (chars.length == 1) {
                    int index = emulator.getColumns() * emulator.getCursorY() + emulator.getCursorX();
                    if (inputHandler.handleChar(chars[0], index)) {
                        return;
                    }
                } else {
                    int index = emulator.getBuffer().getColumns() * emulator.getCursorY() + emulator.getCursorX();
                    inputHandler.handleText(chars, index);
                }
            }
            writeThread.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Reads encoding when the runnable runs, so a setEncoding call also
                        // affects writes queued before it.
                        transport.write(data.getBytes(encoding));
                    } catch (UnsupportedEncodingException e) {
                        // On an unknown charset name the bytes are not written, and the error goes
                        // to ExceptionLogger.
                        ExceptionLogger.getInstance().getHandler().handleThrowable(e);
                    }
                }
            });
        }
    }

    /**
     * Returns true only when the grid or bitmap size differs from the emulator's. The emulator
     * resizes at once on the calling thread, while the transport resize is posted behind any
     * queued writes. With a 24x80 emulator, a 24x80 request of equal bitmap size returns false and
     * sends nothing.
     */
    public boolean resize2(final int rows, final int columns, final int width, final int height) {
        if (transport != null) {
            int lastRow = emulator.getRows();
            int lastCol = emulator.getColumns();
            if (lastRow != rows || lastCol != columns ||
                    width != emulator.getBitmapWidth() ||
                    height != emulator.getBitmapHeight()) {
                emulator.resize(rows, columns);
                writeThread.post(new Runnable() {
                    @Override
                    public void run() {
                        transport.resize(rows, columns, width, height);
                    }
                });
                return true;
            }
        }

        return false;
    }

    private TerminalCallback emulatorCallback = new TerminalCallback() {
        @Override
        public void onResize(int rows, int columns) {
            if (sizeListener != null) {
                sizeListener.onSizeChanged(rows, columns);
            }
        }

        @Override
        public void sendResponse(byte[] data) {
            // Emulator responses are written on the calling thread, not through the write thread.
            transport.write(data);
        }
    };

    /**
     * Order matters here. Clearing the flag makes the parser leave after its next wake, the posted
     * quit ends the write loop after work already queued, and the notify wakes a parser waiting on
     * an empty queue. Both threads are then joined, and join returns at once for a thread that was
     * never started.
     */
    @Override
    protected void onTransportDisconnected() {
        emulator.clearRenderCache();
        parser.running = false;
        writeThread.post(new Runnable() {
            @Override
            public void run() {
                writeThread.quitLooper();
            }
        });
        synchronized (pendingChunks) {
            pendingChunks.notify();
        }
        try {
            parseThread.join();
            writeThread.join();
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Returns rxBytes, the received-data counter last reported through connectParams.
     */
    public long currentTime() {
        return rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }

    public boolean isPaused() {
        return paused;
    }

    public TransportType getTransportType() {
        return this.transport.getTransportType();
    }

    public List<String> getHistoryCommands() {
        return this.transport.getHistoryCommands();
    }

    public TerminalEmulator getEmulator() {
        return this.emulator;
    }

    public final TerminalSessionType getTerminalSessionType(){
        return this.transport.getTerminalSessionType();
    }

    public OsType getOsType() {
        return this.transport.getOSType();
    }

    public CompletionController getInputHandler() {
        return inputHandler;
    }
}
