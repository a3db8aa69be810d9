package com.server.auditor.ssh.client.fragments.discovery;

/**
 * On subscribe, starts NSD discovery for one service type; the field holds a service type even
 * though it is named as a host.
 */
final class DiscoverSubscriber implements c.b.h_2 {

    private final ServiceDiscoverer owner;

    private final String hostName;

    DiscoverSubscriber(ServiceDiscoverer owner, String hostName) {
        this.owner = owner;
        this.hostName = hostName;
    }

    @Override
    public void a(c.b.g_2 emitter) throws Exception {
        owner.startDiscovery(hostName, emitter);
    }
}
