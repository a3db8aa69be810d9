package com.server.auditor.ssh.client.fragments.discovery;

/**
 * Tells the listener that discovery has ended.
 */
final class CompleteAction implements c.b.d.a_2 {

    private final ServiceDiscoverer discoverer;

    CompleteAction(ServiceDiscoverer discoverer) {
        this.discoverer = discoverer;
    }

    @Override
    public void a() throws Exception {
        discoverer.onDiscoveryComplete();
    }
}
