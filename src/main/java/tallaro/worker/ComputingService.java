package tallaro.worker;

import java.io.IOException;

import aeolus.edge.EdgePeer;

import net.jxta.exception.PeerGroupException;
import net.jxta.peergroup.PeerGroup;

/**
 * The worker's JXTA peer, started when tallaro.jxta.enabled is set.
 */
public class ComputingService extends EdgePeer {

	private static ComputingService singletonInstance = null;

	private ComputingService() throws IOException {}

	public static synchronized ComputingService getInstance() throws IOException, InstantiationException, PeerGroupException {
		if (singletonInstance == null) {
			singletonInstance = new ComputingService();
			if (!singletonInstance.init("TallaRoW", "PUB-Web worker peer"))
				throw new InstantiationException("could not initialize JXTA peer");
		}
		return singletonInstance;
	}

	/** the net peer group of the worker's JXTA peer; null while JXTA is not started */
	public static PeerGroup getNetPeerGroup() {
		return singletonInstance == null ? null : singletonInstance.getPeerGroup();
	}
}
