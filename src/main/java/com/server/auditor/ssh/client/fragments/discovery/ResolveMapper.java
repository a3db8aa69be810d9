/*
 * Used by concatMap in ServiceDiscoverer.discover to turn each found service into a one-shot
 * resolve Observable built by resolveOnce.
 */
package com.server.auditor.ssh.client.fragments.discovery;

import io.reactivex.functions.Function;

final class ResolveMapper implements Function {

    private final ServiceDiscoverer discoverer;

    ResolveMapper(ServiceDiscoverer discoverer) {
        this.discoverer = discoverer;
    }

    @Override
    public Object apply(Object service) throws Exception {
        return discoverer.resolveOnce((ServiceDiscoverer.DiscoveredService) service);
    }
}
