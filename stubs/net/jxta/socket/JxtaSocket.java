// Stand-in for JXTA (its network cannot start on this Java): a socket to the peer that serves a pipe (see JxtaServerSocket).
package net.jxta.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.jxta.peergroup.PeerGroup;
import net.jxta.protocol.PipeAdvertisement;

public class JxtaSocket extends Socket {
    /** Connects within timeout milliseconds, which also bound each read. */
    public JxtaSocket(PeerGroup group, PipeAdvertisement pipe, int timeout) throws IOException {
        String port = group == null ? null : group.find(JxtaServerSocket.PIPES, pipe.getID());
        if (port == null) throw new IOException("no peer serves pipe " + pipe.getID());
        connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(port.trim())), timeout);
        setSoTimeout(timeout);
    }
}
