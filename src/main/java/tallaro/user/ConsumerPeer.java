/*
 * Provides one shared JXTA edge peer for the consumer, created and initialized on the first
 * getInstance call; Consumer's constructor requests it only when tallaro.jxta.enabled is true.
 */
package tallaro.user;

import aeolus.edge.EdgePeer;

import java.io.IOException;

import net.jxta.exception.PeerGroupException;
import net.jxta.peergroup.PeerGroup;

public class ConsumerPeer extends EdgePeer {

	private static ConsumerPeer singletonInstance = null;
			
	private ConsumerPeer() throws IOException {}
	
	public static ConsumerPeer getInstance() throws IOException, InstantiationException, PeerGroupException {
        if (singletonInstance == null) {
        	ConsumerPeer peer = new ConsumerPeer();
        	// The instance is stored only after init succeeds, so a failed attempt leaves the
        	// field null and a later call tries again.
        	if (!peer.init("TallaRoC", "PUB-Web consumer peer"))
        		throw new InstantiationException("could not initialize JXTA peer");
        	singletonInstance = peer;
        }
        return singletonInstance;
    }

	/** the net peer group of the consumer's JXTA peer; null while JXTA is not started */
	public static PeerGroup getNetPeerGroup() {
		return singletonInstance == null ? null : singletonInstance.getPeerGroup();
	}

}
