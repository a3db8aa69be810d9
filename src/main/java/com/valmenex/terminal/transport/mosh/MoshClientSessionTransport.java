/*
 * Adapts MoshClient to the terminal-transport interface. The constructor creates the native client
 * at a 30 by 30 size, with a listener that turns its events into transport notifications: a
 * disconnect flag into pause or resume, received bytes into decoded characters, and a stop into
 * disconnect, a disconnected notification and disposal. mIsConnected gates writing; connect sets
 * it and disconnect clears it, so input sent before connect is dropped.
 */
package com.valmenex.terminal.transport.mosh;

import android.os.Handler;
import android.os.Message;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.util.log.ExceptionLogger;
import com.valmenex.terminal.transport.core.base.TerminalTransport;
import com.valmenex.terminal.transport.core.base.TransportLogger;
import com.valmenex.terminal.transport.core.types.OsType;
import com.valmenex.terminal.transport.core.types.TerminalSessionType;
import com.valmenex.terminal.transport.core.types.TransportType;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import timber.log.Timber;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MoshClientSessionTransport extends TerminalTransport {
    private static final int BUFFER_SIZE = 32 * 1024;

    private volatile boolean mAnswerThreadRunning;
    private String mCharset;
    /**
     * Created with the no-argument Handler constructor, which binds it to the constructing
     * thread's Looper. The transport must therefore be built on a thread that has a Looper, or
     * that constructor throws.
     */
    private Handler mDisconnectHandler;
    private boolean mIsConnected = false;

    private MoshClient mMoshClient;

    public MoshClientSessionTransport(String remoteAddress, int remotePort, String key, String charset) {
        super(TransportType.MOSH);
        mCharset = charset;
        IMoshListener listener = new IMoshListener() {
            @Override
            public void onDisconnect(int connectionInterval, boolean disconnected) {
                // A true flag pauses the session and a false flag resumes it.
                if (disconnected) {
                    notifyOnPause();
                } else {
                    notifyOnResume();
                }
            }

            @Override
            public void onReceived(byte[] received) {
                try {
                    // Decoded with the charset given at construction. An unknown charset name
                    // drops that chunk after logging, rather than ending the session.
                    String data = new String(received, mCharset);
                    notifyOnData(data.toCharArray(), data.length());
                } catch (UnsupportedEncodingException e) {
                    Crashlytics.logException(e);
                }
            }

            @Override
            public void onStop(boolean canStop) {
                Timber.v("onStop %s", canStop);
                try {
                    // Disconnecting first clears mIsConnected, so later writes are dropped before
                    // the native client is disposed. disconnect calls stop only if the transport
                    // is still marked connected.
                    disconnect();
                    notifyOnDisconnected();
                    mMoshClient.dispose();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        };
        mMoshClient = new MoshClient(remoteAddress, remotePort, key, 30, 30, listener);
        makeAnswerThread();
    }

    private void makeAnswerThread() {
        mDisconnectHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Any message delivered to this handler disconnects the transport; a failure
                    // is only printed.
                    disconnect();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        };
    }

    @Override
    public TransportLogger getLogger() {
        return new TransportLogger();
    }

    @Override
    protected void onTerminalSessionTypeUpdate(TerminalSessionType sessionType) {

    }

    @Override
    public void write(byte[] hexKeyCode) {
        // Input sent while not connected is dropped without error.
        if (mIsConnected) {
            mMoshClient.send(hexKeyCode);
        }
    }

    @Override
    public void connect() throws Exception {
        if (mMoshClient != null) {
            // The transport is marked connected and notifies even when there is no native client
            // to start.
            mMoshClient.start();
        }

        mAnswerThreadRunning = true;

        mIsConnected = true;
        notifyOnConnected();
        notifyOnMetadata();
    }

    @Override
    public void disconnect() throws Exception {
        if (mMoshClient != null) {
            // stop runs only while connected, so a repeated disconnect does not stop the client
            // again; the flag is cleared either way.
            if (isConnected()) {
                mMoshClient.stop();
            }
        }
        mIsConnected = false;
    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    @Override
    public List<String> getHistoryCommands() {
        return new ArrayList<>();
    }

    @Override
    public OsType getOSType() {
        return null;
    }

    @Override
    protected boolean resizeImpl(int rows, int columns, int widthPx, int heightPx) {
        boolean ok = true;
        try {
            // The native call takes columns before lines, the reverse of this method's
            // rows-then-columns order. Any failure is reported and turned into a false result.
            mMoshClient.resize(columns, rows);
        } catch (Exception e) {
            ExceptionLogger.getInstance().getHandler().handleThrowable(e);
            ThrowableExtension.printStackTrace(e);
            ok = false;
        }
        return ok;
    }

    public static class OnPauseResumeMoshEvent {

    }
}
