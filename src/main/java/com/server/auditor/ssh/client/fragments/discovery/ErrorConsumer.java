package com.server.auditor.ssh.client.fragments.discovery;

/**
 * Stops discovery when the stream fails.
 */
final class ErrorConsumer implements c.b.d.d_2 {

    private final ServiceDiscoverer discoverer;

    ErrorConsumer(ServiceDiscoverer discoverer) {
        this.discoverer = discoverer;
    }

    @Override
    public void a(Object throwable) throws Exception {
        discoverer.onDiscoveryError((Throwable) throwable);
    }
}
