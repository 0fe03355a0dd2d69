// Stand-in for the SybilGuard library (no registry serves it): a node of the social network, known by its pipe advertisement.
package sybilGuard;

import net.jxta.protocol.PipeAdvertisement;

public class Node {
    private final PipeAdvertisement pipeAdv;

    public Node(PipeAdvertisement pipeAdv) {
        this.pipeAdv = pipeAdv;
    }

    public PipeAdvertisement getPipeAdv() {
        return pipeAdv;
    }
}
