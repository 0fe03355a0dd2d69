// Stand-in for the SybilGuard library (no registry serves it): the verification service of this JVM's JXTA peer; its own node answers challenges at a pipe, and a node is trusted when it answers at its pipe advertisement.
package sybilGuard;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;

import aeolus.edge.EdgePeer;
import aeolus.edge.NotYetInitializedException;
import net.jxta.peergroup.PeerGroup;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.socket.JxtaServerSocket;
import net.jxta.socket.JxtaSocket;

public class SgService implements Runnable {
    private static final int TIMEOUT = 10000;
    private static SgService instance;

    private final PeerGroup group;
    private final Node node;
    private final JxtaServerSocket server;
    private final SecureRandom random = new SecureRandom();

    private SgService(PeerGroup group) throws IOException {
        this.group = group;
        PipeAdvertisement pipe = new PipeAdvertisement("SybilGuard");
        server = new JxtaServerSocket(group, pipe);
        node = new Node(pipe);
        Thread t = new Thread(this, "SybilGuard node");
        t.setDaemon(true);
        t.start();
    }

    /** The service, started with the first call after this JVM's JXTA peer joined its group. */
    public static synchronized SgService getInstance() throws NotYetInitializedException {
        if (instance == null) {
            PeerGroup group = EdgePeer.runningGroup();
            if (group == null) throw new NotYetInitializedException("SybilGuard service not started: JXTA network not running");
            try {
                instance = new SgService(group);
            } catch (IOException e) {
                throw new NotYetInitializedException("SybilGuard service not started: " + e);
            }
        }
        return instance;
    }

    /** This peer's own node. */
    public Node getNode() {
        return node;
    }

    /** Whether the node answers a fresh challenge at its pipe advertisement with its id. */
    public boolean verify(Node node) throws IOException {
        if (node == null) throw new IOException("no SybilGuard node to verify");
        PipeAdvertisement pipe = node.getPipeAdv();
        long challenge = random.nextLong();
        try (Socket socket = new JxtaSocket(group, pipe, TIMEOUT)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeLong(challenge);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            return in.readLong() == challenge && in.readUTF().equals(pipe.getID());
        }
    }

    /** Answers each challenge to this node. */
    public void run() {
        while (true) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(TIMEOUT);
                long challenge = new DataInputStream(socket.getInputStream()).readLong();
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeLong(challenge);
                out.writeUTF(node.getPipeAdv().getID());
                out.flush();
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }
}
