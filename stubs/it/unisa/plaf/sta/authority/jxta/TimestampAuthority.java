// Stand-in for the it.unisa timestamping library (no registry serves it): a timestamping authority reached through the JXTA stand-in; it signs a digest with its round and time, and checks its own signatures. The program starts the given number of authorities.
package it.unisa.plaf.sta.authority.jxta;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import aeolus.edge.EdgePeer;
import aeolus.edge.ServiceDiscovery;
import aeolus.edge.ServiceDiscoveryEventHandler;
import it.unisa.sta.Timestamp;
import net.jxta.peergroup.PeerGroup;
import net.jxta.protocol.ModuleSpecAdvertisement;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.socket.JxtaServerSocket;
import net.jxta.socket.JxtaSocket;

public class TimestampAuthority implements Runnable {
    /** the service name under which authorities are published */
    static final String SERVICE = "STA";
    private static final String ALGORITHM = "SHA256withECDSA";

    private final String principal;
    private final KeyPair keys;
    private final JxtaServerSocket server;
    private long round = 0;

    public TimestampAuthority(PeerGroup group, String principal) throws IOException, GeneralSecurityException {
        this.principal = principal;
        keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        PipeAdvertisement pipe = new PipeAdvertisement(principal);
        server = new JxtaServerSocket(group, pipe);
        ServiceDiscovery.publish(group, SERVICE, new ModuleSpecAdvertisement("1", pipe));
        new Thread(this, principal).start();
    }

    /** Answers a digest (byte[]) with its timestamp and a timestamp with its status, 0 if this authority signed it. */
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(10000);
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                Object request = in.readObject();
                ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                out.writeObject(request instanceof Timestamp ? Integer.valueOf(check((Timestamp) request)) : stamp((byte[]) request));
                out.flush();
            } catch (Exception e) {
                System.err.println(principal + ": " + e);
            }
        }
    }

    private Timestamp stamp(byte[] digest) throws GeneralSecurityException {
        long r;
        synchronized (this) {
            r = ++round;
        }
        Calendar time = Calendar.getInstance();
        Signature s = Signature.getInstance(ALGORITHM);
        s.initSign(keys.getPrivate());
        s.update(Timestamp.signedData(principal, digest, r, time));
        return new Timestamp(0, principal, digest, r, time, s.sign());
    }

    private int check(Timestamp stamp) {
        try {
            Signature s = Signature.getInstance(ALGORITHM);
            s.initVerify(keys.getPublic());
            s.update(Timestamp.signedData(stamp.getPrincipal(), stamp.digest, stamp.round, stamp.roundTime));
            return principal.equals(stamp.getPrincipal()) && s.verify(stamp.signature) ? 0 : 1;
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * The pipes of up to wanted authorities (only those named principal, unless it is null) found
     * within timeout milliseconds.
     */
    public static List<PipeAdvertisement> discover(PeerGroup group, final int wanted, final String principal, int timeout) {
        final List<PipeAdvertisement> found = new ArrayList<PipeAdvertisement>();
        ServiceDiscovery discovery = new ServiceDiscovery(group, new ServiceDiscoveryEventHandler() {
            public void handleServiceDiscoveryEvent(ModuleSpecAdvertisement advertisement) {
                PipeAdvertisement pipe = advertisement.getPipeAdvertisement();
                synchronized (found) {
                    if (found.size() >= wanted || principal != null && !principal.equals(pipe.getName())) return;
                    for (PipeAdvertisement p : found) if (p.getID().equals(pipe.getID())) return;
                    found.add(pipe);
                    found.notifyAll();
                }
            }
        }, SERVICE, 200, Integer.MAX_VALUE);
        discovery.start(true);
        long end = System.currentTimeMillis() + timeout;
        synchronized (found) {
            long left;
            while (found.size() < wanted && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    found.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            discovery.stop();
            return new ArrayList<PipeAdvertisement>(found);
        }
    }

    /** Sends the request to the authority at the pipe and returns its answer. */
    public static Object ask(PeerGroup group, PipeAdvertisement pipe, Object request, int timeout) throws IOException {
        try (Socket socket = new JxtaSocket(group, pipe, timeout)) {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(request);
            out.flush();
            return new ObjectInputStream(socket.getInputStream()).readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    /**
     * Arguments: the number of authorities to start (default 1) and the folder of the net peer
     * group (default: jxta.discovery.dir, as for every peer).
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 1) System.setProperty("jxta.discovery.dir", args[1]);
        EdgePeer peer = new EdgePeer();
        if (!peer.init("STA", "timestamping authorities")) System.exit(1);
        int n = args.length > 0 ? Integer.parseInt(args[0]) : 1;
        for (int i = 1; i <= n; i++) {
            String principal = "authority-" + i + "@" + ProcessHandle.current().pid();
            new TimestampAuthority(peer.getPeerGroup(), principal);
            System.out.println("timestamping authority " + principal + " started");
        }
    }
}
