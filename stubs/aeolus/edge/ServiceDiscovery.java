// Stand-in for the aeolus edge-peer library (no registry serves it): discovery of a named JXTA service; without a JXTA network it cannot start.
package aeolus.edge;

import net.jxta.peergroup.PeerGroup;

public class ServiceDiscovery {
    private final String serviceName;

    public ServiceDiscovery(PeerGroup group, ServiceDiscoveryEventHandler handler, String serviceName, int interval, int count) {
        this.serviceName = serviceName;
    }

    public void start(boolean repeat) {
        throw new IllegalStateException("no JXTA network: cannot discover service " + serviceName);
    }

    public void stop() {
    }
}
