package com.server.auditor.ssh.client.fragments.discovery;

/**
 * Fires after the quiet period and completes the owning listener's stream.
 */
final class DiscoveryTimeoutTask implements Runnable {

    private final ServiceDiscoverer.DiscoveryListenerImpl owner;
    private final c.b.g_2 emitter;

    DiscoveryTimeoutTask(ServiceDiscoverer.DiscoveryListenerImpl owner, c.b.g_2 emitter) {
        this.owner = owner;
        this.emitter = emitter;
    }

    @Override
    public void run() {
        owner.finish(emitter);
    }
}
