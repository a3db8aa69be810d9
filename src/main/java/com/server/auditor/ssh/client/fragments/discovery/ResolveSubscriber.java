/*
 * Starts an NSD resolve for one found service when its Observable is subscribed. resolveService
 * emits the resolved service, or nothing on failure, and then completes, so concatMap moves on to
 * the next service.
 */
package com.server.auditor.ssh.client.fragments.discovery;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

final class ResolveSubscriber implements ObservableOnSubscribe {

    private final ServiceDiscoverer discoverer;
    private final ServiceDiscoverer.DiscoveredService resolveTarget;

    ResolveSubscriber(ServiceDiscoverer discoverer, ServiceDiscoverer.DiscoveredService discoveredService) {
        this.discoverer = discoverer;
        this.resolveTarget = discoveredService;
    }

    @Override
    public void subscribe(ObservableEmitter emitter) throws Exception {
        discoverer.resolveService(resolveTarget, emitter);
    }
}
