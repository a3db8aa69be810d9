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

/**
 * Runs one NSD discovery per service type and resolves each found service; NsdManager needs API
 * 16.
 */
@TargetApi(16)
class ServiceDiscoverer {

    private final NsdManager nsdManager;
    private c.b.b.b_2 subscription;
    private NsdManager.DiscoveryListener externalListener;
    /**
     * Shared across all resolves; after more than 50 failures discovery is stopped.
     */
    private int failedResolveCount = 0;
    private Handler handler = new Handler();
    /**
     * Only the most recent listener is kept, so stopNsd stops just the last started discovery.
     */
    private NsdManager.DiscoveryListener discoveryListener;

    ServiceDiscoverer(Context context) {
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    /**
     * Each call replaces discoveryListener, so with several service types only the last one is
     * reachable from stopNsd.
     */
    void startDiscovery(String serviceType, c.b.g_2<DiscoveredService> emitter) {
        discoveryListener = new DiscoveryListenerImpl(serviceType, emitter);
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    class DiscoveryListenerImpl implements NsdManager.DiscoveryListener {

        private final String serviceType;
        private final c.b.g_2 emitter;

        Runnable timeoutTask = null;

        DiscoveryListenerImpl(String serviceType, c.b.g_2 emitter) {
            this.serviceType = serviceType;
            this.emitter = emitter;
        }


        /**
         * Restarts a 4000 ms quiet-period timer: if no new service is found for 4 s, this type's
         * stream completes.
         */
        private void scheduleTimeout() {
            if (timeoutTask != null) handler.removeCallbacks(timeoutTask);

            timeoutTask = new DiscoveryTimeoutTask(this, emitter);

            handler.postDelayed(timeoutTask, 4000);
        }

        /**
         * Clears the timer reference before stopping so onDiscoveryStopped does not try to cancel
         * it again.
         */
        final void finish(c.b.g_2 emitter) {
            timeoutTask = null;
            stopNsd();
            emitter.r_();
        }
        @Override
        public void onDiscoveryStarted(String serviceType) {
            j.a.a_2.b("Service discovery started");
            if(externalListener != null) externalListener.onDiscoveryStarted(serviceType);
        }

        @Override
        public void onServiceFound(NsdServiceInfo service) {
            // Every found service pushes the timeout back by another 4 s.
            scheduleTimeout();
            j.a.a_2.b("Service discovery success %s", service);
            emitter.a(new DiscoveredService(service, serviceType));

        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            j.a.a_2.e("Discovery failed: Error code: %d", errorCode);
            // The stream for this type completes on failure, so other service types keep going.
            emitter.r_();
            try {
                nsdManager.stopServiceDiscovery(this);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            j.a.a_2.e("Discovery failed: Error code: %d", errorCode);
            emitter.r_();
            try {
                nsdManager.stopServiceDiscovery(this);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            j.a.a_2.a("Discovery stopped: %s", serviceType);
            if (timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
                timeoutTask = null;
            }
            emitter.r_();


        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
            // When the network service is no longer available.
            j.a.a_2.e("service lost %s", service);
        }
    }

    @NonNull
    private c.b.d.e_2<DiscoveredService, c.b.i_2<DiscoveredService>> createResolveMapper() {
        return new  ResolveMapper(this);
    }

    /**
     * Swallows all exceptions, so stop can be called repeatedly or before discovery started.
     */
    void cancelSubscription() {
        try {
            stopNsd();
            if (subscription != null && !subscription.b()) subscription.a();
            subscription = null;
        } catch (Exception e) {
        }
    }

    void discover(NsdManager.DiscoveryListener discoveryListener, @NonNull List<String> list) {
        this.externalListener = discoveryListener;

        try {
            // Each service type becomes its own discovery stream, each found service is resolved,
            // and the whole search is cut off after 15 s.
            subscription = c.b.f_2.a(list.toArray(new String[0]))
                    .a(new c.b.d.e_2<String, c.b.i_2<DiscoveredService>>() {
                        @Override
                        public c.b.i_2<DiscoveredService> a(String serviceType) throws Exception {
                                return c.b.f_2.a(new DiscoverSubscriber(ServiceDiscoverer.this, serviceType));
                        }
                    })
                    .a(createResolveMapper())
                    .b(c.b.h.a_2.b())
                    .a(c.b.a.b.a_2.a())
                    .a(15, TimeUnit.SECONDS)
                    .a(new FoundConsumer(this),
                       new ErrorConsumer(this),
                       new CompleteAction(this));
        } catch (Exception e) {
            // Setup failure disposes any partly built subscription so nothing keeps running.
            if (subscription != null && !subscription.b()) {
                subscription.a();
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
     * Each resolve completes its emitter whether it succeeds or fails, so one bad service never
     * stalls the stream.
     */
    final void resolveService(final DiscoveredService target, final c.b.g_2 emitter) throws Exception {
        nsdManager.resolveService(target.serviceInfo, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                j.a.a_2.e("Resolve failed %d", errorCode);
                failedResolveCount++;
                // After 51 failed resolves discovery stops, to stop a stream of failing results.
                if (failedResolveCount > 50) {
                    stopNsd();
                }

                emitter.r_();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                j.a.a_2.a("Resolve Succeeded. %s", serviceInfo);
                emitter.a(new DiscoveredService(serviceInfo, target.serviceName));
                emitter.r_();
            }
        });
    }

    /**
     * Errors and normal completion both report onDiscoveryStopped with an empty service type.
     */
    final void onDiscoveryError(Throwable throwable) throws Exception {
        stopNsd();
        if (externalListener != null) {
            externalListener.onDiscoveryStopped("");
        }
    }

    final c.b.i_2 resolveOnce(DiscoveredService discoveredService) throws Exception {
        return c.b.f_2.a(new ResolveSubscriber(this, discoveredService));
    }

    void stopNsd() {
        try {
            nsdManager.stopServiceDiscovery(discoveryListener);
        } catch (Exception e) {
            // ignored
        }
    }


    final void onDiscoveryComplete() throws Exception {
        if(externalListener != null){
            externalListener.onDiscoveryStopped("");
        }
    }
}
