package com.server.auditor.ssh.client.fragments.discovery;

/**
 * Maps each discovered service to a single-shot resolve stream.
 */
final class ResolveMapper implements c.b.d.e_2 {

    private final ServiceDiscoverer discoverer;

    ResolveMapper(ServiceDiscoverer discoverer) {
        this.discoverer = discoverer;
    }

    @Override
    public Object a(Object service) throws Exception {
        return discoverer.resolveOnce((ServiceDiscoverer.DiscoveredService) service);
    }
}
