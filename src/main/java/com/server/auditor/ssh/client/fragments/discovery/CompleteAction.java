/*
 * Passes the end of the whole discovery stream to ServiceDiscoverer.onDiscoveryComplete, which
 * tells the outside listener that discovery stopped.
 */
package com.server.auditor.ssh.client.fragments.discovery;

import io.reactivex.functions.Action;

final class CompleteAction implements Action {

    private final ServiceDiscoverer discoverer;

    CompleteAction(ServiceDiscoverer discoverer) {
        this.discoverer = discoverer;
    }

    @Override
    public void run() throws Exception {
        discoverer.onDiscoveryComplete();
    }
}
