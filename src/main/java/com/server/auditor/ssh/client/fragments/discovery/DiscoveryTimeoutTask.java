/*
 * Delayed task that ends one browse after a quiet period. DiscoveryListenerImpl posts it, and each
 * newly found service replaces it. When it runs, finish stops NSD and completes the emitter.
 */
package com.server.auditor.ssh.client.fragments.discovery;

import io.reactivex.ObservableEmitter;

final class DiscoveryTimeoutTask implements Runnable {

    private final ServiceDiscoverer.DiscoveryListenerImpl owner;
    private final ObservableEmitter emitter;

    DiscoveryTimeoutTask(ServiceDiscoverer.DiscoveryListenerImpl owner, ObservableEmitter emitter) {
        this.owner = owner;
        this.emitter = emitter;
    }

    @Override
    public void run() {
        owner.finish(emitter);
    }
}
