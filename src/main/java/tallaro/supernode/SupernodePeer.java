/*
 * Starts a JXTA peer that advertises a server socket and answers connecting peers one at a time on
 * a daemon thread. Each answer depends on the protocol version the client sends and, when
 * SybilGuard is active, on whether its node is ready.
 */
package tallaro.supernode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;

import aeolus.edge.EdgePeer;
import aeolus.edge.NotYetInitializedException;
import aeolus.edge.ServiceDiscovery;

import net.jxta.protocol.ModuleSpecAdvertisement;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.socket.JxtaServerSocket;

import sybilGuard.Node;
import sybilGuard.SgService;

import tallaro.util.JxtaProtocolLayer;

/**
 * The supernode's JXTA peer, started when tallaro.jxta.enabled is set: publishes the service
 * "TallaRoS" that JxtaSupernodeConnector discovers and answers the connector's protocol with the
 * SybilGuard node (when tallaro.sybilguard.active) and the host, port and path of the supernode's
 * PadRMI URL.
 */
public class SupernodePeer extends EdgePeer implements Runnable {

	private final URL url;
	private final boolean sgActive;
	private final JxtaServerSocket serverSocket;

	public SupernodePeer(URL url) throws IOException {
		this.url = url;
		// Only the value "true", in any case, turns it on; an unset property leaves it off.
		sgActive = "true".equalsIgnoreCase(System.getProperty("tallaro.sybilguard.active"));
		// init must succeed before getPeerGroup can be used below.
		if (!init("TallaRoS", "PUB-Web supernode peer"))
			throw new IOException("could not initialize JXTA peer");
		PipeAdvertisement pipeAdv = new PipeAdvertisement("TallaRoS");
		serverSocket = new JxtaServerSocket(getPeerGroup(), pipeAdv);
		ServiceDiscovery.publish(getPeerGroup(), "TallaRoS",
			new ModuleSpecAdvertisement(String.valueOf(JxtaProtocolLayer.VERSION), pipeAdv));
		Thread thread = new Thread(this, "JXTA supernode service");
		// A daemon thread, so it does not keep the JVM running; started only after the socket and
		// advertisement are set up.
		thread.setDaemon(true);
		thread.start();
	}

	/** answers each connector in turn */
	public void run() {
		while (!serverSocket.isClosed()) {
			// Connections are served one after another; try-with-resources closes each socket.
			try (Socket socket = serverSocket.accept()) {
				// A 10-second read timeout keeps a silent client from blocking the others.
				socket.setSoTimeout(10000);
				answer(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
			} catch (IOException e) {
				// Errors end only that connection and are printed only in debug mode.
				if (Supernode.debug) {
					System.err.println("error answering a JXTA supernode connector:");
					e.printStackTrace();
				}
			}
		}
	}

	private void answer(DataInputStream in, DataOutputStream out) throws IOException {
		if (in.readInt() != JxtaProtocolLayer.VERSION) {
			// A version mismatch gets this code alone.
			out.writeInt(JxtaProtocolLayer.ACK_INCOMPATIBLE_VERSION);
		} else {
			Node sgNode = null;
			if (sgActive) {
				try {
					sgNode = SgService.getInstance().getNode();
				} catch (NotYetInitializedException e) {
					// If the SybilGuard node is not ready, the client gets ACK_NOT_READY and
					// nothing else.
					out.writeInt(JxtaProtocolLayer.ACK_NOT_READY);
					out.flush();
					return;
				}
			}
			out.writeInt(JxtaProtocolLayer.ACK_OK);
			out.writeInt(JxtaProtocolLayer.VERSION);
			JxtaProtocolLayer.sendSgNode(out, sgNode);
			out.writeUTF(url.getHost());
			out.writeInt(url.getPort());
			// Drops the leading slash, so a path "/abc" is sent as "abc".
			out.writeUTF(url.getPath().substring(1));
		}
		out.flush();
	}
}
