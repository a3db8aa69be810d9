/*
 * Builds the list of DNS-SD service types to browse and hands it to ServiceDiscoverer. Three
 * built-in types come first. They are followed by any types listed in the dns_sd_services shared
 * preference, which the constructor reads and normalises once. findLanHosts starts a run that
 * reports results to the given listener, and stop cancels it.
 */
package com.server.auditor.ssh.client.fragments.discovery;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

/**
 * {@link ServiceDiscoverer} Wrapper
 */
@TargetApi(16)
public class LanHostFinder {

    private final ServiceDiscoverer discoverer;

    private final static List<String> KNOWN_SERVICE_TYPES = new ArrayList<>();

    static {
        KNOWN_SERVICE_TYPES.add("_ssh._tcp");
        KNOWN_SERVICE_TYPES.add("_workstation._tcp");
        KNOWN_SERVICE_TYPES.add("_telnet._tcp");
    }

    private final Collection<String> serviceTypes = new ArrayList<>();

    public LanHostFinder(Context context) {
        discoverer = new ServiceDiscoverer(context);
        // A missing preference gives null, and parseServiceTypes turns null into an empty list.
        String dnsSdServices = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("dns_sd_services", null);
        serviceTypes.addAll(parseServiceTypes(dnsSdServices));
    }

    /**
     * Converts service types from preference like "http" to format suitable for {@link ServiceDiscoverer}
     */
    private Collection<String> parseServiceTypes(@Nullable String serviceTypesString) {
        Collection<String> result = new ArrayList<>();
        if (serviceTypesString != null) {
            // Whitespace is removed before the split, so " http , ftp" gives "http" and "ftp". An
            // empty preference string gives one empty entry, which becomes "_._tcp".
            for (String serviceType : serviceTypesString.replaceAll("\\s", "").split(",")) {
                if (!serviceType.startsWith("_")) serviceType = "_" + serviceType;
                // For example, "http" becomes "_http._tcp", while "_sip._udp" is kept as it is
                // because a ._udp suffix also counts.
                if (!serviceType.endsWith("._tcp") && !serviceType.endsWith("._udp")) serviceType += "._tcp";
                result.add(serviceType);
            }
        }
        return result;
    }

    private void discoverWith(NsdManager.DiscoveryListener listener, Deque<String> serviceTypesQueue) {
        // The queue is copied into a list, so ServiceDiscoverer receives the types in queue order.
        discoverer.discover(listener, new ArrayList<>(serviceTypesQueue));
    }

    public void stop() {
        discoverer.cancelSubscription();
    }

    /**
     * Discover for services using Bonjour protocol.
     */
    public void findLanHosts(NsdManager.DiscoveryListener listener) {
        if (Build.VERSION.SDK_INT >= 16) {
            // Built-in types go first, and duplicates from the preference are kept, so a type such
            // as _ssh._tcp can be browsed twice.
            Deque<String> serviceTypesQueue = new LinkedList<>(KNOWN_SERVICE_TYPES);
            serviceTypesQueue.addAll(serviceTypes);
            discoverWith(listener, serviceTypesQueue);
        } else {
            Timber.tag("NsdLoader");
            Timber.d("findLanHosts is unavailable because of low android API version");
        }
    }
}
