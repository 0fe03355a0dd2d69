package tallaro.supernode;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Connects to the supernode named in the configuration: tallaro.supernode.host and
 * tallaro.supernode.port, with the user and password of tallaro.username and tallaro.password.
 */
public class StaticSupernodeConnector implements SupernodeConnector {

	private URL supernodeUrl;

	public void connect() {
		String login = System.getProperty("tallaro.username");
		String password = System.getProperty("tallaro.password");
		try {
			supernodeUrl = new URL("pp://" + (login == null ? "" : login + ":" + password + "@")
					+ System.getProperty("tallaro.supernode.host") + ":" + System.getProperty("tallaro.supernode.port"));
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("bad supernode address in configuration", e);
		}
	}

	public URL getSupernodeUrl() {
		return supernodeUrl;
	}
}
