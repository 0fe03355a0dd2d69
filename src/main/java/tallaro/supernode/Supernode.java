/*
 * Starts a supernode process by copying a properties file into system properties, building one
 * Peer2SupernodeImpl and exporting it on the default PadRMI server under three service names, and
 * optionally publishing the server URL through JXTA. A background thread built on this object then
 * expunges dead peers in a loop. A JVM shutdown hook calls shutdown, which unregisters the
 * services, stops the server, and waits on shutdownLock until the loop has seen stopping and
 * cleared running.
 */
package tallaro.supernode;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import padrmi.Server;

import tallaro.IntegrityException;
import tallaro.service.Consumer2Supernode;
import tallaro.service.LbGui2Supernode;
import tallaro.service.Worker2Supernode;
import tallaro.util.GuidGenerator;

public class Supernode implements Runnable {
	
	public static boolean debug;
	private volatile boolean running;
	private volatile boolean stopping;
	private final Object shutdownLock = new Object();
	
	private Thread cleanThread;
	private long cleanInterval;
	private long expirationInterval;
	
	private Peer2SupernodeImpl peer2SupernodeImpl;
	
	public Supernode(String configFile) throws IOException, IntegrityException {
		
		// Lets java.net.URL look for protocol handlers under the padrmi package.
		System.setProperty(
			"java.protocol.handler.pkgs", "padrmi");

		System.out.print("Loading PUB-Web properties ...");
		
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(configFile)) {
			properties.load(in);
		}
		// Config entries become system properties, so every later setting is read through
		// System.getProperty.
		for(Map.Entry entry : properties.entrySet()) {
			System.setProperty((String)entry.getKey(), (String)entry.getValue());
		}
		
		debug = "true".equalsIgnoreCase(System.getProperty("tallaro.debug"));
		// Config values are minutes, converted here to milliseconds, so 5 becomes 300000; a
		// missing or non-numeric value makes parseLong throw.
		cleanInterval = Long.parseLong(System.getProperty("tallaro.time.clean")) * 60000L;
		expirationInterval = Long.parseLong(System.getProperty("tallaro.time.expiration")) * 60000L;
		
		System.out.println(" done");
		
		System.setProperty("padrmi.guid",
			GuidGenerator.getGuid(GuidGenerator.PeerType.SUPERNODE));
		
		System.out.print("Initializing supernode ...");
		peer2SupernodeImpl = new Peer2SupernodeImpl();
		System.out.println(" done");

		System.out.print("Creating PadRMI protocol server ...");
		Server.startDefaultServer();
		// One implementation object serves all three interfaces, and shutdown removes them by the
		// same simple names.
		Server.getDefaultServer().addObject(Worker2Supernode.class.getSimpleName(),
			peer2SupernodeImpl, Worker2Supernode.class, null, null);
		Server.getDefaultServer().addObject(Consumer2Supernode.class.getSimpleName(),
			peer2SupernodeImpl, Consumer2Supernode.class, null, null);
		Server.getDefaultServer().addObject(LbGui2Supernode.class.getSimpleName(),
			peer2SupernodeImpl, LbGui2Supernode.class, null, null);
		System.out.println(" done");

		if ("true".equalsIgnoreCase(System.getProperty("tallaro.jxta.enabled"))) {
			System.out.print("Publishing supernode through JXTA ...");
			new SupernodePeer(Server.getDefaultServer().getURL());
			System.out.println(" done");
		}
		
		cleanThread = new Thread(this);
		// Set before the thread starts so that a shutdown arriving early still waits for the loop
		// to finish.
		running = true;
		stopping = false;
		cleanThread.start();
		
		Runtime.getRuntime().addShutdownHook(new Thread() {
	        public void run() {
	            shutdown();
	        }
	    });
		
	}
	
	public void run() {
		while( !stopping ) {
			// The first cleanup runs immediately, before any sleep.
			peer2SupernodeImpl.expungeDeadPeers(expirationInterval);
			// An interrupt from shutdown cuts the sleep short so the loop rechecks stopping at
			// once.
			try {
				Thread.sleep(cleanInterval);
			} catch(InterruptedException e) {
				// ignore
			}
		}
		synchronized(shutdownLock) {
			running = false;
			shutdownLock.notify();
		}
	}
	
	public void shutdown() {
		
		try {
			Server.getDefaultServer().removeObject(
				Consumer2Supernode.class.getSimpleName());
			Server.getDefaultServer().removeObject(
				Worker2Supernode.class.getSimpleName());
			Server.getDefaultServer().removeObject(
				LbGui2Supernode.class.getSimpleName());
			Server.stopDefaultServer();
		} catch(Exception e) {
			System.err.println("error stopping PadRMI protocol server");
			if( debug )
				e.printStackTrace();
		}
		
		synchronized(shutdownLock) {
			// Returns without waiting once the loop has already ended, for example on a second
			// shutdown call.
			if( !running )
				return;
			stopping = true;
			cleanThread.interrupt();
			// Loops so that a spurious wakeup cannot end the wait before running is cleared.
			while( running ) {
				try {
					shutdownLock.wait();
				} catch(InterruptedException e) {
					// ignore
				}
			}
		}
		
	}
	
	public static void main(String[] args) throws Exception {
		
		if( args.length != 1 ) {
			System.out.println("usage: java tallaro.supernode.Supernode <config file>");
			System.exit(1);
		}
		
		// The cleaning thread is not a daemon, so the JVM keeps running after main returns.
		new Supernode(args[0]);
		
	}
	
}
