package tallaro.util;

import java.net.URL;

import tallaro.NotConnectedException;
import tallaro.service.Peer2Supernode;
import tallaro.supernode.JxtaSupernodeConnector;
import tallaro.supernode.StaticSupernodeConnector;
import tallaro.supernode.SupernodeConnector;

/**
 * Keeps a peer logged in at a supernode: finds one (through JXTA when tallaro.jxta.enabled, else
 * the one in the configuration), logs in, keeps the connection alive and logs in again after it
 * was lost.
 */
public abstract class AbstractSupernodeRegistry<T extends Peer2Supernode> extends Thread {

	/** pause between two checks of the connection */
	public static final long KEEP_ALIVE_INTERVAL = 10000l;

	private volatile T supernode = null;
	private volatile URL supernodeUrl = null;
	private volatile boolean stopped = false;

	public AbstractSupernodeRegistry() {
		setDaemon(true);
	}

	/** logs in at the supernode behind the proxy */
	protected abstract void login(T supernode) throws Exception;

	/** keeps the connection alive, e.g. with a ping */
	protected abstract void keepAlive(T supernode) throws Exception;

	protected abstract Class<T> getServiceInterface();

	@Override
	@SuppressWarnings("unchecked")
	public void run() {
		while (!stopped) {
			try {
				if (supernode == null) {
					SupernodeConnector connector = "true".equalsIgnoreCase(System.getProperty("tallaro.jxta.enabled"))
						? new JxtaSupernodeConnector() : new StaticSupernodeConnector();
					connector.connect();
					URL url = connector.getSupernodeUrl();
					T proxy = (T) padrmi.Server.getDefaultServer().getProxyFactory().createProxy(
						new URL(url + "/" + getServiceInterface().getSimpleName()), getServiceInterface());
					// calls that the login causes, such as a migration to this peer, need the supernode
					supernodeUrl = url;
					supernode = proxy;
					try {
						login(proxy);
					} catch (Exception e) {
						supernode = null;
						throw e;
					}
					System.out.println("connected to supernode " + url);
				} else keepAlive(supernode);
			} catch (Exception e) {
				if (stopped) break;
				if (supernode != null) System.err.println("lost connection to supernode " + supernodeUrl);
				else System.err.println("cannot connect to supernode: " + e);
				if ("true".equalsIgnoreCase(System.getProperty("tallaro.debug"))) e.printStackTrace();
				supernode = null;
			}
			try {
				Thread.sleep(KEEP_ALIVE_INTERVAL);
			} catch (InterruptedException e) {
			}
		}
	}

	public T getSupernode() throws NotConnectedException {
		T s = supernode;
		if (s == null) throw new NotConnectedException("not connected to a supernode");
		return s;
	}

	public URL getSupernodeURL() {
		return supernodeUrl;
	}

	/** logs out and stops keeping the connection */
	public void shutdown() {
		stopped = true;
		interrupt();
		T s = supernode;
		supernode = null;
		if (s != null) try {
			s.logout();
		} catch (Exception e) {
			System.err.println("error logging out from supernode");
		}
	}
}
