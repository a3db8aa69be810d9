/*
 * Sends a sequence of port knocks to one host: a TCP knock opens and closes a connection, a UDP
 * knock sends a single datagram, and a Pause entry holds back the sequence. runKnocks streams the
 * knocks through concatMap, which asks performKnock for the next knock's Publisher only after the
 * previous one has completed. This keeps the knocks in order and makes pauses delay the knocks
 * that follow them. The network work runs on the RxJava io scheduler, while listener callbacks
 * arrive on the Android main thread. The timeout and listener are instance state, so a change
 * stays in effect for later runs.
 */
package com.server.auditor.ssh.client.knock;

import android.support.annotation.NonNull;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import timber.log.Timber;

public class Knocker {

    /**
     * Connect timeout for TCP knocks and socket read timeout for UDP, in milliseconds; runKnocks
     * may replace it.
     */
    private int timeout = 100;
    private int delay = 1000;

    /**
     * The default callbacks only log, so subclass this to react to progress; onStart receives the
     * subscription, which can be used to cancel a run.
     */
    public static class KnockListener {
        public void onCompleted() {
            Timber.d("Knocking completed");
        }

        public void onKnocked(KnockProtocol knockProtocol, int knockNumber, int totalKnocks) {
            Timber.d("Knocked on %s, count=%d, total %d", knockProtocol.name(), knockNumber, totalKnocks);
        }

        public void onError(Throwable throwable) {
            Timber.e(throwable);
        }

        public void onStart(Subscription subscription) {
        }
    }

    private String host = null;
    private KnockListener listener = new KnockListener();

    public Knocker(@NonNull String host) {
        this.host = host;
    }

    /**
     * A refused or timed-out connection still counts as a knock, so those two exceptions are
     * swallowed; any other IOException propagates and ends the run through onError.
     */
    private void connectTcp(String host, int port) throws IOException {
        try {
            final Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
            if (socket.isConnected()) {
                socket.close();
            }
        } catch (ConnectException | SocketTimeoutException ex) {
        }
    }

    // Fire-and-forget datagram, no reply is awaited
    private void sendUdp(String host, int port) throws IOException {
        final byte[] data = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        // InetSocketAddress throws IllegalArgumentException for a port outside 0..65535, and it is
        // swallowed here so the knock is skipped without failing the run; I/O failures still
        // propagate.
        try {
            final DatagramSocket socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            final InetSocketAddress address = new InetSocketAddress(host, port);
            socket.send(new DatagramPacket(data, 0, data.length, address));
        } catch (IllegalArgumentException ex) {
        }
    }

    /**
     * The TCP and UDP side effects happen here, when concatMap maps the element, and the returned
     * Flowable then just emits the knock so the subscriber can report it. An unknown protocol
     * yields an error Publisher instead of throwing.
     */
    final Publisher performKnock(PortForward knock) throws Exception {
        switch (knock.getProtocol()) {
            case TCP:
                connectTcp(host, knock.getValue());
                final Flowable tcpObservable = Flowable.just(knock);
                return tcpObservable;
            case UDP:
                sendUdp(host, knock.getValue());
                final Flowable udpObservable = Flowable.just(knock);
                return udpObservable;
            case Pause:
                // For a pause the value is the delay in milliseconds
                return Flowable.just(knock).delay(knock.getValue(), TimeUnit.MILLISECONDS);
            default:
                return Flowable.error(new IllegalArgumentException("Unexpected knocking type"));
        }
    }

    /**
     * A negative customTimeout keeps the current timeout, and a null callback keeps the current
     * listener. Example with knocks TCP 7000, Pause 500, UDP 8000: the listener gets
     * onKnocked(TCP,1,3), then about 500 ms later onKnocked(Pause,2,3) and onKnocked(UDP,3,3),
     * then onCompleted.
     */
    public void runKnocks(int customTimeout, KnockListener knockCallback, @NonNull final PortForward ... knocks) {
        if (customTimeout >= 0) {
            timeout = customTimeout;
        }

        if (knockCallback != null) {
            listener = knockCallback;
        }

        final int knockCount = knocks.length;
        // Counts emitted knocks across callbacks to give each one its 1-based number.
        final AtomicInteger counter = new AtomicInteger();

        final Subscriber subscriber = new Subscriber() {

            public void onKnock(PortForward knock) {
                listener.onKnocked(knock.getProtocol(), counter.incrementAndGet(), knockCount);
            }

            @Override
            public void onComplete() {
                listener.onCompleted();
            }

            @Override
            public void onError(Throwable throwable) {
                listener.onError(throwable);
            }

            @Override
            public void onNext(Object o) {
                onKnock((PortForward)o);
            }

            @Override
            public void onSubscribe(Subscription subscription) {
                listener.onStart(subscription);
                // Requests every knock up front; concatMap still emits them one at a time.
                subscription.request(knocks.length);
            }
        };

        // subscribeOn(io) moves the blocking socket calls off the caller's thread, and
        // observeOn(main) makes every listener callback run on the Android main thread.
        Observable.fromArray(knocks)
                .toFlowable(BackpressureStrategy.BUFFER)
                .concatMap(new KnockAdapter(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Passing -1 keeps the current timeout.
     */
    public void runKnocks(KnockListener callback, @NonNull PortForward ... knocks) {
        runKnocks(-1, callback, knocks);
    }
}
