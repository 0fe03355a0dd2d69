// Stand-in for the it.unisa timestamping library (no registry serves it): access to the peer group through which the authorities are reached.
package it.unisa.jxta.platform;

import net.jxta.peergroup.PeerGroup;

public class PeerGroupManager {
    private final PeerGroup group;

    public PeerGroupManager(PeerGroup group) {
        this.group = group;
    }

    public PeerGroup getPeerGroup() {
        return group;
    }
}
