/*
 * Starts one NSD browse when its Observable is subscribed, giving the stored type and the emitter
 * to ServiceDiscoverer.startDiscovery.
 */
package com.server.auditor.ssh.client.fragments.discovery;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

final class DiscoverSubscriber implements ObservableOnSubscribe {

    private final ServiceDiscoverer owner;

    /**
     * ServiceDiscoverer.discover passes a service type such as _ssh._tcp here, not a host name.
     */
    private final String hostName;

    DiscoverSubscriber(ServiceDiscoverer owner, String hostName) {
        this.owner = owner;
        this.hostName = hostName;
    }

    @Override
    public void subscribe(ObservableEmitter emitter) throws Exception {
        owner.startDiscovery(hostName, emitter);
    }
}
