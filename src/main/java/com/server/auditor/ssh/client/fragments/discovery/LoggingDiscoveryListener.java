/*
 * Base NsdManager.DiscoveryListener that only logs each lifecycle callback through Timber.
 * onServiceFound is left abstract, so a subclass supplies the result handling and may override any
 * of the logging methods.
 */
package com.server.auditor.ssh.client.fragments.discovery;

import android.annotation.TargetApi;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import timber.log.Timber;

@TargetApi(16)
public abstract class LoggingDiscoveryListener implements NsdManager.DiscoveryListener {

    @Override
    public void onDiscoveryStarted(String serviceType) {
        Timber.d("onDiscoveryStarted() called with: serviceType = [%s]", serviceType);
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
        Timber.d("onDiscoveryStopped() called with: serviceType = [%s]", serviceType);
    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
        Timber.d("onServiceLost() called with: serviceInfo = [%s]", serviceInfo);
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        // Failure codes are only logged here; nothing is retried or stopped.
        Timber.d("onStartDiscoveryFailed() called with: serviceType = [%s], errorCode = [%d]", serviceType, errorCode);

    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        Timber.d("onStopDiscoveryFailed() called with: serviceType = [%s], errorCode = [%d]", serviceType, errorCode);
    }


}
