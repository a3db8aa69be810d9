package com.server.auditor.ssh.client.fragments.discovery;

/**
 * Forwards each resolved service to the external listener.
 */
final class FoundConsumer implements c.b.d.d_2 {

    private final ServiceDiscoverer discoverer;

    FoundConsumer(ServiceDiscoverer discoverer) {
        this.discoverer = discoverer;
    }

    @Override
    public void a(Object service) throws Exception {
        discoverer.notifyServiceFound((ServiceDiscoverer.DiscoveredService) service);
    }
}
