/*
 * Checks JXTA discovery of a supernode in a temporary peer-group folder, together with SybilGuard
 * trust. Before the tests it starts a supernode with SybilGuard and two workers, one with it and
 * one without, then waits for both to log in. The tests read those peers' output, run the ring
 * example through consumers configured for the same folder, speak the connector's version
 * handshake over a raw JXTA socket, and start a second supernode in another folder to show that a
 * SybilGuard consumer refuses it. One test sets and then clears a system property, so it does not
 * leave the folder setting behind.
 */
package tallaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import aeolus.edge.ServiceDiscovery;
import net.jxta.peergroup.PeerGroup;
import net.jxta.protocol.ModuleSpecAdvertisement;
import net.jxta.socket.JxtaSocket;
import tallaro.user.ConsumerPeer;
import tallaro.util.JxtaProtocolLayer;

/**
 * A supernode with SybilGuard and two workers, one with SybilGuard and one without, that find it
 * through JXTA discovery in a peer group (folder) of their own; consumers find it the same way.
 */
public class JxtaTest {

	private static String group;
	private static Process trustingWorker, plainWorker;

	private static String worker(boolean sybilGuard) throws Exception {
		// Each worker gets its own temporary backup folder, so the two workers do not share one.
		return Peers.config("tallaro-worker-jxta.conf", "jxta.discovery.dir", group, "tallaro.sybilguard.active", "" + sybilGuard,
			"tallaro.dir.backup", Files.createTempDirectory("backup").toString());
	}

	private static String consumer(String group, boolean sybilGuard) throws Exception {
		return Peers.config("consumer-jxta.conf", "jxta.discovery.dir", group, "tallaro.sybilguard.active", "" + sybilGuard);
	}

	private static Process supernode(String group, boolean sybilGuard) throws Exception {
		Process supernode = Peers.start("tallaro.supernode.Supernode", Peers.config("supernode-jxta.conf",
			"jxta.discovery.dir", group, "tallaro.sybilguard.active", "" + sybilGuard));
		Peers.awaitLine(supernode, "Publishing supernode through JXTA ... done", 30);
		return supernode;
	}

	/** runs the example with 2 processes, which must complete, and returns the output */
	private static String ring(String consumerConf) throws Exception {
		String out = Peers.run(120, "tallaro.user.BatchJobInterface", consumerConf, "ring", "2", "tallaro.example.Ring");
		assertTrue(out, out.startsWith("0\n"));
		assertTrue(out, out.contains("job successfully completed"));
		return out;
	}

	@BeforeClass
	public static void startPeers() throws Exception {
		// A fresh folder per run is the peer group, so the peers only discover each other.
		group = Files.createTempDirectory("jxta").toString();
		Process supernode = supernode(group, true);
		trustingWorker = Peers.start("tallaro.worker.Worker", worker(true));
		plainWorker = Peers.start("tallaro.worker.Worker", worker(false));
		long end = System.currentTimeMillis() + 90000;
		// Same count as in BatchJobTest: three pieces mean two logins; on timeout, all three
		// peers' output is included to show which side failed.
		while (Peers.output(supernode).split("logged in from", -1).length <= 2) {
			if (System.currentTimeMillis() > end) throw new AssertionError("workers did not log in:\n" + Peers.output(supernode)
				+ Peers.output(trustingWorker) + Peers.output(plainWorker));
			Thread.sleep(200);
		}
	}

	@AfterClass
	public static void stopPeers() {
		Peers.stopAll();
	}

	@Test
	public void workersAndConsumerFindTheSupernode() throws Exception {
		assertTrue(Peers.output(plainWorker), Peers.output(plainWorker).contains("supernode found: "));
		String out = ring(consumer(group, false));
		assertTrue(out, out.contains("supernode found: "));
	}

	@Test
	public void connectorOfAnotherVersionIsRefused() throws Exception {
		PeerGroup peerGroup = new PeerGroup(new File(group));
		final BlockingQueue<ModuleSpecAdvertisement> found = new ArrayBlockingQueue<ModuleSpecAdvertisement>(1);
		// The capacity-1 queue keeps the first advertisement found; offer drops any later ones
		// instead of blocking the discovery callback.
		new ServiceDiscovery(peerGroup, a -> found.offer(a), "TallaRoS", 1000, 1).start(false);
		// Waits at most 10 s; if nothing is found, poll yields null and the next line fails.
		ModuleSpecAdvertisement advertisement = found.poll(10, TimeUnit.SECONDS);
		try (Socket socket = new JxtaSocket(peerGroup, advertisement.getPipeAdvertisement(), 10000)) {
			// Sends a version one below the connector's own; the supernode must answer with the
			// incompatible-version code instead of going on.
			new DataOutputStream(socket.getOutputStream()).writeInt(JxtaProtocolLayer.VERSION - 1);
			assertEquals(JxtaProtocolLayer.ACK_INCOMPATIBLE_VERSION, new DataInputStream(socket.getInputStream()).readInt());
		}
	}

	@Test
	public void consumerPeerStartsOnACallAfterAFailedOne() throws Exception {
		// The folder path lies under a regular file, so it cannot be created and getInstance must
		// fail.
		System.setProperty("jxta.discovery.dir", new File(File.createTempFile("jxta", ""), "group").getPath());
		try {
			ConsumerPeer.getInstance();
			fail("a peer group folder under a file");
		} catch (InstantiationException e) {
		}
		// A usable folder on the second call must succeed, showing the failed call left no broken
		// instance behind.
		System.setProperty("jxta.discovery.dir", Files.createTempDirectory("jxta").toString());
		assertNotNull(ConsumerPeer.getInstance().getPeerGroup());
		// Cleared so later tests in this JVM do not inherit the folder.
		System.clearProperty("jxta.discovery.dir");
	}

	@Test
	public void sybilGuardTrustsOnlySupernodesThatSendANode() throws Exception {
		assertTrue(Peers.output(trustingWorker), Peers.output(trustingWorker).contains("trusted supernode found: "));
		String out = ring(consumer(group, true));
		assertTrue(out, out.contains("trusted supernode found: "));

		String other = Files.createTempDirectory("jxta").toString();
		// A supernode without SybilGuard, in a separate group, so the SybilGuard consumer can
		// discover only this one.
		supernode(other, false);
		Process consumer = Peers.start("tallaro.user.BatchJobInterface", consumer(other, true), "ring", "2", "tallaro.example.Ring");
		out = Peers.awaitLine(consumer, "which has SybilGuard deactivated", 60);
		assertFalse(out, out.contains("connected to supernode"));
		// The consumer never connects and so would not finish by itself; it is ended here.
		consumer.destroy();
	}
}
