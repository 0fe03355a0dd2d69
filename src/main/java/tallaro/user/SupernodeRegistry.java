package tallaro.user;

import tallaro.NotConnectedException;
import tallaro.service.Consumer2Supernode;
import tallaro.util.AbstractSupernodeRegistry;

/**
 * Keeps the consumer logged in at a supernode. The supernode is handed out only once the login is
 * done, as it refuses a job from a consumer that has not logged in.
 */
public class SupernodeRegistry extends AbstractSupernodeRegistry<Consumer2Supernode> {

	private volatile boolean loggedIn = false;

	protected void login(Consumer2Supernode supernode) throws Exception {
		loggedIn = false;
		supernode.login();
		loggedIn = true;
	}

	@Override
	public Consumer2Supernode getSupernode() throws NotConnectedException {
		if (!loggedIn) throw new NotConnectedException("not logged in at a supernode yet");
		return super.getSupernode();
	}

	protected void keepAlive(Consumer2Supernode supernode) throws Exception {
		supernode.ping();
	}

	protected Class<Consumer2Supernode> getServiceInterface() {
		return Consumer2Supernode.class;
	}
}
