/*
 * Error handler for the discovery subscription. It casts the failure to Throwable and hands it to
 * ServiceDiscoverer.onDiscoveryError, which stops NSD and reports a stop.
 */
package com.server.auditor.ssh.client.fragments.discovery;

import io.reactivex.functions.Consumer;

final class ErrorConsumer implements Consumer {

    private final ServiceDiscoverer discoverer;

    ErrorConsumer(ServiceDiscoverer discoverer) {
        this.discoverer = discoverer;
    }

    @Override
    public void accept(Object throwable) throws Exception {
        discoverer.onDiscoveryError((Throwable) throwable);
    }
}
