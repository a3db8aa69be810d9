/*
 * Browses NSD for a list of service types one after another, resolves each service found, and
 * reports the resolved ones to an outside listener. discover builds an RxJava chain: each type
 * becomes an Observable that starts a browse through startDiscovery, and each found service is
 * mapped to a resolve Observable, with concatMap keeping both stages in order. A browse ends after
 * four seconds with no new service, or when NSD reports a stop or a failure, and the whole run is
 * cut off at fifteen seconds. The outside listener, the subscription, the current browse listener
 * and a resolve-failure counter are kept in fields.
 */
package com.server.auditor.ssh.client.fragments.discovery;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;

import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

@TargetApi(16)
class ServiceDiscoverer {

    private final NsdManager nsdManager;
    private Disposable subscription;
    /**
     * Set by discover. It receives onServiceFound for each resolved service, and
     * onDiscoveryStopped with an empty type when the run ends or fails.
     */
    private NsdManager.DiscoveryListener externalListener;
    /**
     * Counts resolve failures across every run of this instance and is never reset; once it passes
     * 50, the current browse is stopped.
     */
    private int failedResolveCount = 0;
    /**
     * Created with no arguments, so it posts to the looper of the thread that builds this object;
     * timeout tasks run there.
     */
    private Handler handler = new Handler();
    /**
     * Holds only the latest browse listener, which is the one stopNsd stops; startDiscovery
     * overwrites it for each type.
     */
    private NsdManager.DiscoveryListener discoveryListener;

    ServiceDiscoverer(Context context) {
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    void startDiscovery(String serviceType, ObservableEmitter<DiscoveredService> emitter) {
        // Each type gets a new listener that holds that type and its emitter, so the callbacks
        // complete the matching inner Observable.
        discoveryListener = new DiscoveryListenerImpl(serviceType, emitter);
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    class DiscoveryListenerImpl implements NsdManager.DiscoveryListener {

        private final String serviceType;
        private final ObservableEmitter emitter;

        /**
         * Pending timeout, kept so that a newly found service can cancel it and post a fresh one.
         */
        Runnable timeoutTask = null;

        DiscoveryListenerImpl(String serviceType, ObservableEmitter emitter) {
            this.serviceType = serviceType;
            this.emitter = emitter;
        }


        /**
         * Restarts the four-second quiet timer. For example, a service found at 3 s moves the end
         * of this browse to 7 s.
         */
        private void scheduleTimeout() {
            if (timeoutTask != null) handler.removeCallbacks(timeoutTask);

            timeoutTask = new DiscoveryTimeoutTask(this, emitter);

            handler.postDelayed(timeoutTask, 4000);
        }

        /**
         * Stops NSD through stopNsd, which uses the outer discoveryListener field, and then
         * completes this emitter so that concatMap starts the next type.
         */
        final void finish(ObservableEmitter emitter) {
            timeoutTask = null;
            stopNsd();
            emitter.onComplete();
        }
        @Override
        public void onDiscoveryStarted(String serviceType) {
            Timber.d("Service discovery started");
            // The timer also starts when the browse starts, so a type that finds nothing ends
            // after four seconds.
            scheduleTimeout();
            if(externalListener != null) externalListener.onDiscoveryStarted(serviceType);
        }

        @Override
        public void onServiceFound(NsdServiceInfo service) {
            scheduleTimeout();
            Timber.d("Service discovery success %s", service);
            // The browse type, not the service's own name, is stored as serviceName.
            emitter.onNext(new DiscoveredService(service, serviceType));

        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Timber.e("Discovery failed: Error code: %d", errorCode);
            emitter.onComplete();
            try {
                nsdManager.stopServiceDiscovery(this);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Timber.e("Discovery failed: Error code: %d", errorCode);
            // Completing even on failure lets the chain go on to the next type instead of
            // stalling.
            emitter.onComplete();
            try {
                nsdManager.stopServiceDiscovery(this);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Timber.v("Discovery stopped: %s", serviceType);
            // Cancels the pending timeout so that it does not run finish after NSD has already
            // stopped.
            if (timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
                timeoutTask = null;
            }
            emitter.onComplete();


        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
            // When the network service is no longer available.
            Timber.e("service lost %s", service);
        }
    }

    @NonNull
    private Function<DiscoveredService, ObservableSource<DiscoveredService>> createResolveMapper() {
        return new  ResolveMapper(this);
    }

    void cancelSubscription() {
        try {
            stopNsd();
            // Disposing ends the chain before it completes, so CompleteAction does not run and the
            // outside listener gets no onDiscoveryStopped.
            if (subscription != null && !subscription.isDisposed()) subscription.dispose();
            subscription = null;
        } catch (Exception e) {
        }
    }

    void discover(NsdManager.DiscoveryListener discoveryListener, @NonNull List<String> list) {
        // Replaces any listener from an earlier run.
        this.externalListener = discoveryListener;

        try {
            // take(15, SECONDS) completes the whole run after fifteen seconds even if types
            // remain, and CompleteAction then reports the stop.
            subscription = Observable.fromArray(list.toArray(new String[0]))
                    .concatMap(new Function<String, ObservableSource<DiscoveredService>>() {
                        @Override
                        public ObservableSource<DiscoveredService> apply(String serviceType) throws Exception {
                                return Observable.create(new DiscoverSubscriber(ServiceDiscoverer.this, serviceType));
                        }
                    })
                    .concatMap(createResolveMapper())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .take(15, TimeUnit.SECONDS)
                    .subscribe(new FoundConsumer(this),
                       new ErrorConsumer(this),
                       new CompleteAction(this));
        } catch (Exception e) {
            if (subscription != null && !subscription.isDisposed()) {
                subscription.dispose();
            }
            subscription = null;
        }
    }

    final void notifyServiceFound(DiscoveredService discoveredService) throws Exception {
        if (externalListener != null) {
            externalListener.onServiceFound(discoveredService.serviceInfo);
        }
    }

    class DiscoveredService {
        NsdServiceInfo serviceInfo;
        String serviceName;

        DiscoveredService(NsdServiceInfo serviceInfo, String serviceName) {
            this.serviceInfo = serviceInfo;
            this.serviceName = serviceName;
        }
    }


    /**
     * Emits at most one resolved service and then completes. On failure it emits nothing, so one
     * bad resolve does not end the run.
     */
    final void resolveService(final DiscoveredService target, final ObservableEmitter emitter) throws Exception {
        nsdManager.resolveService(target.serviceInfo, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Timber.e("Resolve failed %d", errorCode);
                failedResolveCount++;
                if (failedResolveCount > 50) {
                    // This stops the current browse; its onDiscoveryStopped then completes that
                    // browse's emitter.
                    stopNsd();
                }

                emitter.onComplete();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Timber.v("Resolve Succeeded. %s", serviceInfo);
                // The resolved info replaces the info that was found, and the browse type is
                // carried over from target.
                emitter.onNext(new DiscoveredService(serviceInfo, target.serviceName));
                emitter.onComplete();
            }
        });
    }

    /**
     * The throwable is not passed on, so the listener only sees a stop with an empty type.
     */
    final void onDiscoveryError(Throwable throwable) throws Exception {
        stopNsd();
        if (externalListener != null) {
            externalListener.onDiscoveryStopped("");
        }
    }

    final ObservableSource resolveOnce(DiscoveredService discoveredService) throws Exception {
        return Observable.create(new ResolveSubscriber(this, discoveredService));
    }

    /**
     * Any exception from NSD is swallowed here, so callers can use this whether or not a browse is
     * active.
     */
    void stopNsd() {
        try {
            nsdManager.stopServiceDiscovery(discoveryListener);
        } catch (Exception e) {
            // ignored
        }
    }


    /**
     * Runs once the chain completes, either after every type has finished or when the
     * fifteen-second limit is reached.
     */
    final void onDiscoveryComplete() throws Exception {
        if(externalListener != null){
            externalListener.onDiscoveryStopped("");
        }
    }
}
