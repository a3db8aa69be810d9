/*
 * Java side of a native mosh client. The static block loads the "mosh" library before any native
 * method can run. The constructor stores the listener and hands the connection settings and
 * initial terminal size to native init. The protected methods forward disconnect, data and stop
 * events to that listener.
 */
package com.valmenex.terminal.transport.mosh;

import timber.log.Timber;

public final class MoshClient {

    static {
        System.loadLibrary("mosh");
    }

    private IMoshListener mMoshListener;

    private long mClient = 0;

    public MoshClient(String remoteAddress, int remotePort, String key, int columns, int lines, IMoshListener listener) {
        mMoshListener = listener;
        init(remoteAddress, remotePort, key, columns, lines);
    }

    /**
     * The listener is used without a null check, so a null listener makes each forwarder throw.
     */
    protected void onDisconnect(int connectionInterval, boolean disconnected) {
        Timber.d("OnDisconnect seconds " + connectionInterval + ", start " + disconnected);
        mMoshListener.onDisconnect(connectionInterval, disconnected);
    }

    protected void onReceived(byte[] received) {
        mMoshListener.onReceived(received);
    }

    protected void onStop(boolean stopped) {
        mMoshListener.onStop(stopped);
    }

    private native void init(String remoteAddress, int remotePort, String key, int columns, int lines);

    public native void send(byte[] chars);

    public native void resize(int columns, int lines);

    public native void start();

    public native void stop();

    public native void dispose();
}
