/*
 * Sets up a worker and then forwards calls about job processes to their own JVMs. The constructor
 * copies the configuration file into system properties, measures computation power, registers
 * three services on the PadRMI server and only then starts the supernode registry thread.
 * prepareForProcess launches a child JVM per process, routes the child's GUID to the port it
 * reports and records it in runningProcs. runningProcs is shared with ProcessServer2WorkerImpl,
 * with a watcher thread per child and with shutdown. All later calls about a process look up its
 * process server there and pass the call on.
 */
package tallaro.worker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import padrmi.Server;
import padrmi.exception.PpException;

import tallaro.IntegrityException;
import tallaro.Job;
import tallaro.JobProcess;
import tallaro.MigrationInProgressException;
import tallaro.NotConnectedException;
import tallaro.ProcessServerException;
import tallaro.bsp.Message;
import tallaro.service.Consumer2Worker;
import tallaro.service.ProcessServer2Worker;
import tallaro.service.Worker2ProcessServer;
import tallaro.service.Worker2Worker;
import tallaro.util.GuidGenerator;
import tallaro.util.SuperstepMessageListContainer;
import tallaro.worker.bench.CompPowerEstimator;
import tallaro.worker.re.ProcessServer2WorkerImpl;
import tallaro.worker.re.ProcessServerErrorStream;
import tallaro.worker.re.ProcessServerMetaData;
import tallaro.worker.re.ProcessServerOutputStream;
import tallaro.worker.re.ProcessServerShutdownThread;

/**
 * The worker program: logs in to a supernode, reports its computation power and runs each job
 * process in a process server of its own JVM. Calls for a process are passed on to its process
 * server, which this worker's PadRMI server also routes to by the process server's GUID.
 */
public class Worker implements Consumer2Worker, Worker2Worker {

	/**
	 * Set from tallaro.debug in the constructor and handed to each process server JVM as
	 * -Dtallaro.debug.
	 */
	public static boolean debug;

	/**
	 * Hashtable locks each call on its own; shutdown and watch also lock the map while they go
	 * over its values.
	 */
	private Map<JobProcess, ProcessServerMetaData> runningProcs = new Hashtable<JobProcess, ProcessServerMetaData>();
	/**
	 * Handed to ProcessServer2WorkerImpl; this class does not read it.
	 */
	private Set<String> migrationRequests = new HashSet<String>();
	private SupernodeRegistry supernodeRegistry;
	private BackupFileManager backupFileManager;

	public Worker(String configFile) throws Exception {
		System.setProperty("java.protocol.handler.pkgs", "padrmi");

		System.out.print("Loading PUB-Web properties ...");
		Properties properties = new Properties();
		properties.load(new FileInputStream(configFile));
		// Every configuration entry becomes a system property, so later getProperty calls see it,
		// as does the command line of each process server.
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			System.setProperty((String) entry.getKey(), (String) entry.getValue());
		}
		debug = "true".equalsIgnoreCase(System.getProperty("tallaro.debug"));
		System.out.println(" done");

		if ("true".equalsIgnoreCase(System.getProperty("tallaro.jxta.enabled"))) {
			ComputingService.getInstance();
		}

		System.out.print("Measuring computation power ...");
		// The estimator class needs a public no-argument constructor; a bad class name stops the
		// worker here.
		CompPowerEstimator estimator = (CompPowerEstimator) Class.forName(System.getProperty(
			"tallaro.bench.estimator", "tallaro.worker.bench.SimpleCompPowerEstimator")).getConstructor().newInstance();
		System.out.println(" done");

		backupFileManager = new BackupFileManager();

		System.setProperty("padrmi.guid", GuidGenerator.getGuid(GuidGenerator.PeerType.WORKER));
		System.out.print("Creating PadRMI protocol server ...");
		Server.startDefaultServer();
		// Serving the backup folder lets other workers fetch backups from this worker's URL, which
		// RuntimeEnvironment.copyBackup passes as the source.
		Server.getDefaultServer().addFileDirectory(new File(System.getProperty("tallaro.dir.backup")));
		supernodeRegistry = new SupernodeRegistry(estimator);
		// Each service is registered under its interface's simple name, the same path that proxies
		// append to a URL.
		Server.getDefaultServer().addObject(Consumer2Worker.class.getSimpleName(), this, Consumer2Worker.class, null, null);
		Server.getDefaultServer().addObject(Worker2Worker.class.getSimpleName(), this, Worker2Worker.class, null, null);
		Server.getDefaultServer().addObject(ProcessServer2Worker.class.getSimpleName(),
			new ProcessServer2WorkerImpl(runningProcs, backupFileManager, supernodeRegistry, migrationRequests),
			ProcessServer2Worker.class, null, null);
		System.out.println(" done");

		// Started only after the services exist, because calls that the login causes can reach
		// this worker at once.
		supernodeRegistry.start();

		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				shutdown();
			}
		});
	}

	/** logs out, ends every process server and stops the PadRMI server */
	public void shutdown() {
		// Logging out comes first, before any process server is ended.
		supernodeRegistry.shutdown();
		List<ProcessServerShutdownThread> threads = new ArrayList<ProcessServerShutdownThread>();
		// The entries are copied and the map is cleared under the lock, so a watcher that wakes up
		// afterwards finds nothing to remove.
		synchronized (runningProcs) {
			for (ProcessServerMetaData ps : runningProcs.values()) threads.add(new ProcessServerShutdownThread(ps));
			runningProcs.clear();
		}
		// All shutdown threads run at once and are then joined, so shutdown takes about as long as
		// the slowest process server, not the sum of them all.
		for (ProcessServerShutdownThread t : threads) t.start();
		for (ProcessServerShutdownThread t : threads) {
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		}
		// Stopped last, once every process server has ended.
		Server.stopDefaultServer();
	}

	/**
	 * RuntimeEnvironment.performOnProcess keeps retrying the IntegrityException thrown here, with
	 * a fresh lookup of the process, until its relocation timeout runs out.
	 */
	private ProcessServerMetaData getProcessServer(JobProcess p) throws IntegrityException {
		ProcessServerMetaData ps = runningProcs.get(p);
		if (ps == null) throw new IntegrityException("there is no process server for " + p);
		return ps;
	}

	/**
	 * A call that returns is itself the answer.
	 */
	public void ping() {
	}

	public void pingProcess(JobProcess p) throws PpException, IntegrityException {
		getProcessServer(p).processServer.pingProcess();
	}

	public String getProcessServerId(JobProcess p) throws IntegrityException {
		return getProcessServer(p).id;
	}

	/**
	 * Starts a process server JVM for the process, checks its three start-up lines and routes its
	 * GUID to its port.
	 */
	public void prepareForProcess(JobProcess p, URL consumerUrl)
			throws PpException, IntegrityException, NotConnectedException, ProcessServerException {
		String id = GuidGenerator.getGuid(GuidGenerator.PeerType.PROCESS_SERVER);
		URL supernodeUrl = supernodeRegistry.getSupernodeURL();
		// Throws NotConnectedException before a JVM is started when this worker is not logged in;
		// the returned proxy is not needed.
		supernodeRegistry.getSupernode();
		List<String> cmd = new ArrayList<String>();
		// The child runs on the same Java installation and class path as this worker.
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("-Djava.protocol.handler.pkgs=padrmi");
		cmd.add("-Dpadrmi.guid=" + id);
		// The child reports the port it actually uses on its output, and out.getPort() reads it
		// from there.
		cmd.add("-Dpadrmi.port=0");
		cmd.add("-Dtallaro.dir.backup=" + System.getProperty("tallaro.dir.backup"));
		cmd.add("-Dtallaro.supernode.url=" + supernodeUrl);
		cmd.add("-Dtallaro.worker.url=" + Server.getDefaultServer().getURL());
		cmd.add("-Dtallaro.debug=" + debug);
		cmd.add("tallaro.worker.re.ProcessServer");
		Process process;
		try {
			process = new ProcessBuilder(cmd).start();
		} catch (IOException e) {
			throw new ProcessServerException("cannot start process server", e);
		}
		// For job 7, process 2 this gives "[job 7 pid 2] " at the start of each line of the
		// child's output.
		String prefix = "[job " + p.getJob().getId() + " pid " + p.getPid() + "] ";
		ProcessServerOutputStream out = new ProcessServerOutputStream(process.getInputStream(), System.out, prefix);
		new ProcessServerErrorStream(process.getErrorStream(), System.err, prefix).start();
		out.start();
		if (!out.isOK()) {
			// The child JVM is ended here, so a server that failed to start does not stay behind.
			process.destroy();
			throw new ProcessServerException("process server for " + p + " failed to start");
		}
		// Afterwards a URL with this worker's address and the child's GUID reaches the child;
		// exchangeGUID below builds such a URL.
		Server.getDefaultServer().addRoute(id, out.getPort());
		Worker2ProcessServer ps;
		try {
			ps = (Worker2ProcessServer) Server.getDefaultServer().getProxyFactory().createProxy(
				new URL(Server.exchangeGUID(Server.getDefaultServer().getURL(), id) + "/"
					+ Worker2ProcessServer.class.getSimpleName()), Worker2ProcessServer.class);
		} catch (MalformedURLException e) {
			throw new ProcessServerException("bad process server URL", e);
		}
		// The entry is stored only after this call returns, so until then calls for p still fail
		// with IntegrityException.
		ps.createMigrationServer();
		final ProcessServerMetaData meta = new ProcessServerMetaData(id, process, ps);
		runningProcs.put(p, meta);
		// One watcher thread runs per process server, for as long as its JVM runs.
		new Thread() {
			public void run() {
				watch(meta);
			}
		}.start();
	}

	/** forgets a process server whose JVM ended without a shutdown through this worker */
	private void watch(ProcessServerMetaData meta) {
		try {
			meta.process.waitFor();
		} catch (InterruptedException e) {
			return;
		}
		synchronized (runningProcs) {
			// The removal fails when shutdown has already cleared the map; the route is then kept.
			if (!runningProcs.values().remove(meta)) return;
		}
		Server.getDefaultServer().removeRoute(meta.id);
	}

	public void runProcess(JobProcess[] allWorkers, int processIndex, URL fromURL, String className, byte[] parameter)
			throws MalformedURLException, PpException, IntegrityException {
		// processIndex picks which process server gets the call; an index outside allWorkers
		// throws ArrayIndexOutOfBoundsException.
		getProcessServer(allWorkers[processIndex]).processServer.runProcess(allWorkers, processIndex, fromURL, className, parameter);
	}

	public void migrationCompleted(JobProcess p) throws PpException, IntegrityException {
		Worker2ProcessServer ps = getProcessServer(p).processServer;
		// The old process server is prepared to cancel its execution before it hears that the
		// migration is complete.
		ps.prepareCancelExecution();
		ps.migrationCompleted();
	}

	public void storeBackupCopy(Job job, String backupId, URL from)
			throws IOException, ClassNotFoundException, PpException, IntegrityException, NotConnectedException {
		// The backup is stored under backupId alone.
		backupFileManager.storeBackupCopy(backupId, from);
	}

	public boolean hasBackupCopy(String backupId) {
		return backupFileManager.fileExists(backupId);
	}

	// Worker2Worker takes the timeout (which carries the caller's pid) before the superstep,
	// Worker2ProcessServer after it.

	public void sendMessages(JobProcess p, List<Message> messageQueue, int superstep)
			throws PpException, IntegrityException, MigrationInProgressException {
		getProcessServer(p).processServer.sendMessages(messageQueue, superstep);
	}

	public SuperstepMessageListContainer pollMessages(JobProcess p, int timeout, int superstep)
			throws PpException, IntegrityException, MigrationInProgressException {
		// For example, pollMessages(p, 500, 3) becomes processServer.pollMessages(3, 500).
		return getProcessServer(p).processServer.pollMessages(superstep, timeout);
	}

	public boolean syncUp(JobProcess p, int timeout, int superstep)
			throws PpException, IntegrityException, MigrationInProgressException {
		return getProcessServer(p).processServer.syncUp(superstep, timeout);
	}

	public void syncDown(JobProcess p, int timeout, int superstep)
			throws PpException, IntegrityException, MigrationInProgressException {
		getProcessServer(p).processServer.syncDown(superstep, timeout);
	}

	public static void main(String[] args) throws Exception {
		// Without an argument, tallaro-worker.conf is read from the working directory.
		new Worker(args.length > 0 ? args[0] : "tallaro-worker.conf");
	}
}
