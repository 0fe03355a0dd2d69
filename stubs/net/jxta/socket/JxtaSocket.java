// Stand-in for JXTA (its network cannot start on this Java): a socket to a pipe; without a JXTA network no pipe can be reached.
package net.jxta.socket;

import java.io.IOException;
import java.net.Socket;

import net.jxta.peergroup.PeerGroup;
import net.jxta.protocol.PipeAdvertisement;

public class JxtaSocket extends Socket {
    public JxtaSocket(PeerGroup group, PipeAdvertisement pipe, int timeout) throws IOException {
        throw new IOException("no JXTA network: cannot connect to pipe " + pipe.getID());
    }
}
