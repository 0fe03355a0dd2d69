package tallaro.supernode;

import java.net.URL;

/**
 * Finds a supernode for a worker or a consumer.
 */
public interface SupernodeConnector {

	/** returns once a supernode is found */
	public void connect();

	/** the supernode's URL, with the user and password of this peer */
	public URL getSupernodeUrl();
}
