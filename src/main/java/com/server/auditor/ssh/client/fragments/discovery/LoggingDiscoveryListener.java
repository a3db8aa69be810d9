package com.server.auditor.ssh.client.fragments.discovery;

import android.annotation.TargetApi;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/**
 * Adapter that only logs each callback; subclasses override the ones they need and implement
 * onServiceFound.
 */
@TargetApi(16)
public abstract class LoggingDiscoveryListener implements NsdManager.DiscoveryListener {

    @Override
    public void onDiscoveryStarted(String serviceType) {
        j.a.a_2.b("onDiscoveryStarted() called with: serviceType = [%s]", serviceType);
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
        j.a.a_2.b("onDiscoveryStopped() called with: serviceType = [%s]", serviceType);
    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
        j.a.a_2.b("onServiceLost() called with: serviceInfo = [%s]", serviceInfo);
    }

    /**
     * Only logs the failure; no retry or cleanup happens here.
     */
    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        j.a.a_2.b("onStartDiscoveryFailed() called with: serviceType = [%s], errorCode = [%d]", serviceType, errorCode);

    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        j.a.a_2.b("onStopDiscoveryFailed() called with: serviceType = [%s], errorCode = [%d]", serviceType, errorCode);
    }


}
