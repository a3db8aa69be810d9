/*
 * Success handler for the discovery subscription. It passes each resolved DiscoveredService to
 * notifyServiceFound, which forwards the NsdServiceInfo to the outside listener.
 */
package com.server.auditor.ssh.client.fragments.discovery;

import io.reactivex.functions.Consumer;

final class FoundConsumer implements Consumer {

    private final ServiceDiscoverer discoverer;

    FoundConsumer(ServiceDiscoverer discoverer) {
        this.discoverer = discoverer;
    }

    @Override
    public void accept(Object service) throws Exception {
        discoverer.notifyServiceFound((ServiceDiscoverer.DiscoveredService) service);
    }
}
