package com.server.auditor.ssh.client.fragments.discovery;

/**
 * On subscribe, starts one NSD resolve of its target and feeds the result into the emitter.
 */
final class ResolveSubscriber implements c.b.h_2 {

    private final ServiceDiscoverer discoverer;
    private final ServiceDiscoverer.DiscoveredService resolveTarget;

    ResolveSubscriber(ServiceDiscoverer discoverer, ServiceDiscoverer.DiscoveredService discoveredService) {
        this.discoverer = discoverer;
        this.resolveTarget = discoveredService;
    }

    @Override
    public void a(c.b.g_2 emitter) throws Exception {
        discoverer.resolveService(resolveTarget, emitter);
    }
}
