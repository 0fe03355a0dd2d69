package tallaro.worker.re;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import padmig.lib.SaveStack;
import padmig.lib.StackFrame;

import padrmi.Server;
import padrmi.URLClassLoaderFactory;
import padrmi.exception.PpException;

import tallaro.AbortedException;
import tallaro.IntegrityException;
import tallaro.JobProcess;
import tallaro.bsp.BSPMigratable;
import tallaro.bsp.BSPProgram;
import tallaro.bsp.Message;
import tallaro.service.Worker2Supernode;
import tallaro.service.Worker2Worker;
import tallaro.util.SuperstepMessageListContainer;

/**
 * Runs one process of a BSP program and is the BSP interface it sees. The processes of a job form
 * a binary tree for the barrier: a process reports up to its predecessor once its successors and
 * itself have reached the end of the superstep, and process 0 releases them all downwards.
 * Messages are handed to the process server of their receiver before the barrier, stored there by
 * superstep.
 */
public class RuntimeEnvironment implements BSPMigratable, Runnable {

	private static final long serialVersionUID = 1L;
	/** how long a process waits for the other processes of its job to start */
	private static final long START_TIMEOUT = 60000l;

	public JobProcess[] procs;
	public int pid;
	public int superstep = 0;
	public int predecessor;
	public int[] successors;
	public List<Message>[] outgoingMsgs;
	public URL codebase;
	public boolean debug;
	public transient ReServices mainThread;
	public transient ProcessRestorer restorer;

	private String mainClass;
	private byte[] serializedArgs;
	private int migrationType = 0;

	private List<Message> received = new ArrayList<Message>();
	/** messages that arrived for this process, by the superstep they were sent in */
	private Map<Integer, List<Message>> incoming = new HashMap<Integer, List<Message>>();
	/** messages this process sent, by receiver, in the current superstep */
	private List<Message>[] sentMsgs;
	/** number of successors that reached the end of a superstep, by superstep */
	private Map<Integer, Integer> syncUps = new HashMap<Integer, Integer>();
	private int releasedSuperstep = -1;
	private String refusedMigrationTarget = null;

	private transient ClassLoader loader;
	private transient Object program;
	private transient Serializable param;
	private transient ReStdOutThread stdOut;
	private transient ReStdErrThread stdErr;
	private transient ReRawDataThread rawData;
	private transient Hashtable<String, Worker2Worker> peers;
	private transient Worker2Supernode supernode;

	public RuntimeEnvironment(ReServices mainThread, JobProcess[] procs, int pid, boolean debug, URL codebase,
			String mainClass, byte[] serializedArgs) {
		this.mainThread = mainThread;
		this.procs = procs;
		this.pid = pid;
		this.debug = debug;
		this.codebase = codebase;
		this.mainClass = mainClass;
		this.serializedArgs = serializedArgs;
		predecessor = pid == 0 ? -1 : (pid - 1) / 2;
		List<Integer> succ = new ArrayList<Integer>();
		for (int i = 2 * pid + 1; i <= 2 * pid + 2 && i < procs.length; i++) succ.add(i);
		successors = new int[succ.size()];
		for (int i = 0; i < successors.length; i++) successors[i] = succ.get(i);
		outgoingMsgs = newMessageLists();
		sentMsgs = newMessageLists();
	}

	/**
	 * Launched by the job owner for a migratable program; padmig's Launcher sends it to the process
	 * server at processServerUrl, which then becomes its mainThread.
	 */
	public RuntimeEnvironment(URL processServerUrl, JobProcess[] procs, int pid, boolean debug, URL codebase,
			String mainClass, byte[] serializedArgs) {
		this((ReServices) null, procs, pid, debug, codebase, mainClass, serializedArgs);
	}

	@SuppressWarnings("unchecked")
	private List<Message>[] newMessageLists() {
		List<Message>[] lists = new List[procs.length];
		for (int i = 0; i < lists.length; i++) lists[i] = new ArrayList<Message>();
		return lists;
	}

	/**
	 * Loads the main class from the codebase, reads the arguments and starts the output threads.
	 */
	public void init() throws MalformedURLException, IntegrityException {
		loader = URLClassLoaderFactory.getURLClassLoader(codebase);
		try {
			Class<?> cls = loader.loadClass(mainClass);
			if (!BSPProgram.class.isAssignableFrom(cls))
				throw new IntegrityException("main class " + mainClass + " does not implement tallaro.bsp.BSPProgram");
			program = cls.getDeclaredConstructor().newInstance();
			param = serializedArgs == null ? null : (Serializable) new ObjectInputStream(new ByteArrayInputStream(serializedArgs)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					return Class.forName(desc.getName(), false, loader);
				}
			}.readObject();
		} catch (IntegrityException e) {
			throw e;
		} catch (Exception e) {
			throw new IntegrityException("cannot load program " + mainClass + " from " + codebase, e);
		}
		startServices();
	}

	private void startServices() throws MalformedURLException {
		peers = new Hashtable<String, Worker2Worker>();
		supernode = (Worker2Supernode) Server.getDefaultServer().getProxyFactory().createProxy(
			new URL(System.getProperty("tallaro.supernode.url") + "/" + Worker2Supernode.class.getSimpleName()), Worker2Supernode.class);
		restorer = new ProcessRestorer(this);
		stdOut = new ReStdOutThread(this);
		stdErr = new ReStdErrThread(this);
		rawData = new ReRawDataThread(this);
		stdOut.start();
		stdErr.start();
		rawData.start();
	}

	/**
	 * Runs bspMain and reports how it ended. A process that returns delivers its output and waits
	 * at a last barrier, so that process 0 reports the end of the job only after every process has
	 * delivered its output.
	 */
	public void run() {
		Thread.currentThread().setContextClassLoader(loader);
		try {
			awaitOtherProcesses();
			((BSPProgram) program).bspMain(this, param);
			stopOutput();
			sync();
			mainThread.processFinished();
		} catch (AbortedException e) {
			stopOutput();
			mainThread.jobAborted(e);
		} catch (Throwable t) {
			if (debug) t.printStackTrace();
			stopOutput();
			try {
				RePrivilegedExceptionActionWrapper action = new RePrivilegedExceptionActionWrapper(this);
				action.setNextActionMainThreadErrorNotify(t);
				perform(action);
			} catch (Exception e) {
				System.err.println("error reporting the death of pid " + pid);
				if (debug) e.printStackTrace();
			}
		}
	}

	/**
	 * The processes of a job start in parallel; a process server refuses calls until its process
	 * runs, so every other process is pinged until it answers.
	 */
	private void awaitOtherProcesses() throws Exception {
		RePrivilegedExceptionActionWrapper action = new RePrivilegedExceptionActionWrapper(this);
		long end = System.currentTimeMillis() + START_TIMEOUT;
		for (int i = 0; i < procs.length; i++) {
			while (i != pid) {
				try {
					action.setNextActionPingProcess(i);
					perform(action);
					break;
				} catch (Exception e) {
					if (System.currentTimeMillis() > end) throw new IllegalStateException("process " + i + " did not start", e);
					Thread.sleep(200);
				}
			}
		}
	}

	/** delivers all output and ends the output threads */
	private void stopOutput() {
		try {
			flush();
		} catch (RuntimeException e) {
			System.err.println(e.getMessage());
		}
		stdOut.die();
		stdErr.die();
		rawData.die();
		try {
			stdOut.join();
			stdErr.join();
			rawData.join();
		} catch (InterruptedException e) {
		}
	}

	private Object perform(RePrivilegedExceptionActionWrapper action) throws Exception {
		try {
			return AccessController.doPrivileged(action);
		} catch (PrivilegedActionException e) {
			throw e.getException();
		}
	}

	/** runs a remote action for the program; a failure there ends the process with an error */
	private Object performForProgram(RePrivilegedExceptionActionWrapper action) {
		try {
			return perform(action);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("communication of pid " + pid + " failed in superstep " + superstep, e);
		}
	}

	// peers

	public Worker2Worker getOrResolvePeer(String workerId) throws MalformedURLException, PpException, IntegrityException {
		Worker2Worker peer = peers.get(workerId);
		return peer != null ? peer : resolveOrUpdatePeer(workerId);
	}

	public Worker2Worker resolveOrUpdatePeer(String workerId) throws MalformedURLException, PpException, IntegrityException {
		Worker2Worker peer = (Worker2Worker) Server.getDefaultServer().getProxyFactory().createProxy(
			new URL(supernode.getWorkerUrl(workerId) + "/" + Worker2Worker.class.getSimpleName()), Worker2Worker.class);
		peers.put(workerId, peer);
		return peer;
	}

	/** asks the supernode where the process runs now */
	public void updateGuid(JobProcess p) throws PpException, IntegrityException, tallaro.InternalException {
		p.setWorker(supernode.locateProcess(p.getJob(), p.getPid()));
	}

	// BSP

	public int getProcessId() {
		return pid;
	}

	public int getNumberOfProcessors() {
		return procs.length;
	}

	public int getSuperstep() {
		return superstep;
	}

	public void send(int to, Serializable message) throws IOException {
		if (to < 0 || to >= procs.length) throw new IllegalArgumentException("no process " + to);
		outgoingMsgs[to].add(new Message(pid, message));
	}

	public void sync() throws AbortedException {
		RePrivilegedExceptionActionWrapper action = new RePrivilegedExceptionActionWrapper(this);
		for (int i = 0; i < procs.length; i++) {
			sentMsgs[i] = outgoingMsgs[i];
			if (!outgoingMsgs[i].isEmpty()) {
				action.setNextActionSendMessages(i);
				performForProgram(action);
			}
			outgoingMsgs[i] = new ArrayList<Message>();
		}
		synchronized (this) {
			while (count(syncUps.get(superstep)) < successors.length) waitHere();
			syncUps.remove(superstep);
		}
		if (pid != 0) {
			action.setNextActionSyncUp();
			performForProgram(action);
			synchronized (this) {
				while (releasedSuperstep < superstep) waitHere();
			}
		}
		for (int i = 0; i < successors.length; i++) {
			action.setNextActionSyncDown(i);
			performForProgram(action);
		}
		synchronized (this) {
			List<Message> msgs = incoming.remove(superstep);
			received = msgs == null ? new ArrayList<Message>() : msgs;
		}
		Collections.sort(received, new Comparator<Message>() {
			public int compare(Message a, Message b) {
				return a.getSender() - b.getSender();
			}
		});
		action.setNextActionMainThreadSuperstepEnd();
		performForProgram(action);
		action.setNextActionMainThreadCheckIfMigationExpected();
		String target = (String) performForProgram(action);
		if (target != null && !target.equals(refusedMigrationTarget)) {
			// a BSPProgram keeps its state on the stack, so it cannot move
			System.out.println("pid " + pid + ": migration to " + target + " requested, but the program is not migratable");
			refusedMigrationTarget = target;
			action.setNextActionMigrationFailed();
			performForProgram(action);
		}
		superstep++;
	}

	private static int count(Integer n) {
		return n == null ? 0 : n;
	}

	private void waitHere() {
		try {
			wait();
		} catch (InterruptedException e) {
		}
	}

	public List<Message> getMessages() {
		return received;
	}

	public void printStdOut(String line) {
		stdOut.print(line);
	}

	public void printStdErr(String line) {
		stdErr.print(line);
	}

	public void writeRawData(Serializable data) {
		rawData.write(data);
	}

	public void flush() {
		stdOut.flush();
		stdErr.flush();
		rawData.flush();
	}

	public void abort(String reason) throws AbortedException {
		throw new AbortedException(reason);
	}

	public InputStream getResourceAsStream(String name) throws IOException {
		RePrivilegedExceptionActionWrapper action = new RePrivilegedExceptionActionWrapper(this);
		action.setNextActionGetResourceAsStream(name);
		try {
			return (InputStream) perform(action);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public String getHostName() {
		RePrivilegedExceptionActionWrapper action = new RePrivilegedExceptionActionWrapper(this);
		action.setNextActionGetHostname();
		return (String) performForProgram(action);
	}

	public void syncMig(StackFrame stackFrame) throws SaveStack {
		throw new UnsupportedOperationException("migratable programs are not supported yet");
	}

	public boolean mayMigrate(StackFrame stackFrame) throws SaveStack {
		return false;
	}

	// calls from the other processes, through their workers and the process server

	public synchronized void sendMessages(List<Message> messages, int step) {
		List<Message> msgs = incoming.get(step);
		if (msgs == null) incoming.put(step, msgs = new ArrayList<Message>());
		msgs.addAll(messages);
	}

	/** the messages this process sent to process p in the given superstep, if that is the current one */
	public synchronized SuperstepMessageListContainer pollMessages(int p, int step) {
		return new SuperstepMessageListContainer(step, step == superstep ? sentMsgs[p] : new ArrayList<Message>());
	}

	/** a successor reached the end of the given superstep */
	public synchronized boolean syncUp(int step, int from) {
		syncUps.put(step, count(syncUps.get(step)) + 1);
		notifyAll();
		return false;
	}

	/** the predecessor releases this process from the barrier of the given superstep */
	public synchronized void syncDown(int step, int from) {
		if (step > releasedSuperstep) releasedSuperstep = step;
		notifyAll();
	}

	// migration and backups

	public int getMigrationType() {
		return migrationType;
	}

	public void restore(ProcessServer server) throws MalformedURLException {
		mainThread = server;
		startServices();
	}

	public void migrationCompleted() {
		mainThread.processMigrated();
	}

	public void copyBackup(String name) {
	}

	public void waitUntilBackupCopyWritten() {
	}
}
