// Stand-in for the aeolus edge-peer library (no registry serves it): a JXTA edge peer; its net peer group is the folder named by jxta.discovery.dir (default .jxta in the working folder), shared by the peers on this machine.
package aeolus.edge;

import java.io.File;

import net.jxta.peergroup.PeerGroup;

public class EdgePeer {
    /** the net peer group of the first peer of this JVM that joined one */
    private static PeerGroup running;

    private PeerGroup group;

    /** Returns whether the peer joined the JXTA network. */
    public boolean init(String name, String description) {
        File folder = new File(System.getProperty("jxta.discovery.dir", ".jxta"));
        if (!folder.isDirectory() && !folder.mkdirs()) {
            System.err.println("cannot start JXTA peer " + name + " (" + description + "): no folder " + folder);
            return false;
        }
        group = new PeerGroup(folder);
        synchronized (EdgePeer.class) {
            if (running == null) running = group;
        }
        return true;
    }

    /** The net peer group joined by init, null before. */
    public PeerGroup getPeerGroup() {
        return group;
    }

    /** The net peer group of this JVM's JXTA network, null while no peer has joined one. */
    public static synchronized PeerGroup runningGroup() {
        return running;
    }
}
