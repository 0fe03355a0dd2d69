package tallaro.user;

import aeolus.edge.EdgePeer;

import java.io.IOException;

import net.jxta.exception.PeerGroupException;

public class ConsumerPeer extends EdgePeer {

	private static ConsumerPeer singletonInstance = null;
			
	private ConsumerPeer() throws IOException {}
	
	/**
	 * Lazily created on the first call with no locking, so concurrent first calls could each
	 * construct an instance.
	 */
	public static ConsumerPeer getInstance() throws IOException, InstantiationException, PeerGroupException {
        if (singletonInstance == null) {
        	singletonInstance = new ConsumerPeer();
        	if (!singletonInstance.init("TallaRoC", "PUB-Web consumer peer"))
        		throw new InstantiationException("could not initialize JXTA peer");
        }
        return singletonInstance;
    }

}
