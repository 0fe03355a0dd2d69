// Stand-in for the aeolus edge-peer library (no registry serves it): told of services found by discovery.
package aeolus.edge;

import net.jxta.protocol.ModuleSpecAdvertisement;

public interface ServiceDiscoveryEventHandler {
    void handleServiceDiscoveryEvent(ModuleSpecAdvertisement advertisement);
}
