// Stand-in for JXTA (its network cannot start on this Java): the serving side of a pipe, a server socket on loopback whose port the pipe's advertisement in the peer group names.
package net.jxta.socket;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import net.jxta.peergroup.PeerGroup;
import net.jxta.protocol.PipeAdvertisement;

public class JxtaServerSocket extends ServerSocket {
    static final String PIPES = "pipes";

    private final File published;

    public JxtaServerSocket(PeerGroup group, PipeAdvertisement pipe) throws IOException {
        super(0, 50, InetAddress.getLoopbackAddress());
        published = group.publish(PIPES, pipe.getID(), String.valueOf(getLocalPort()));
    }

    public void close() throws IOException {
        published.delete();
        super.close();
    }
}
