package tallaro.user;

import tallaro.service.Consumer2Supernode;
import tallaro.util.AbstractSupernodeRegistry;

/**
 * Keeps the consumer logged in at a supernode.
 */
public class SupernodeRegistry extends AbstractSupernodeRegistry<Consumer2Supernode> {

	protected void login(Consumer2Supernode supernode) throws Exception {
		supernode.login();
	}

	protected void keepAlive(Consumer2Supernode supernode) throws Exception {
		supernode.ping();
	}

	protected Class<Consumer2Supernode> getServiceInterface() {
		return Consumer2Supernode.class;
	}
}
