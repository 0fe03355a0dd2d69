// Stand-in for the aeolus edge-peer library (no registry serves it): a JXTA edge peer; the JXTA network cannot start on this Java, so init fails.
package aeolus.edge;

import net.jxta.peergroup.PeerGroup;

public class EdgePeer {
    /** Returns whether the peer joined the JXTA network. */
    public boolean init(String name, String description) {
        System.err.println("cannot start JXTA peer " + name + " (" + description + "): no JXTA network on this Java");
        return false;
    }

    /** The net peer group joined by init: none, as init cannot join one. */
    public PeerGroup getPeerGroup() {
        return null;
    }
}
