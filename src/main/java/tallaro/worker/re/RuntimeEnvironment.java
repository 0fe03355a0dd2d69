package tallaro.worker.re;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import padmig.iop.Service;
import padmig.lib.SaveStack;
import padmig.lib.StackFrame;

import padrmi.Server;
import padrmi.URLClassLoaderFactory;
import padrmi.exception.PpException;

import tallaro.AbortedException;
import tallaro.IntegrityException;
import tallaro.JobProcess;
import tallaro.MigrationInProgressException;
import tallaro.bsp.BSPMigratable;
import tallaro.bsp.BSPMigratableProgram;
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
 * <p>
 * A migratable program keeps its state in its fields: at the end of each superstep its process
 * writes a backup of this object with the program, and moves to another worker when the supernode
 * asks for it. Either way the program's bspMain is called again at the destination.
 */
public class RuntimeEnvironment implements BSPMigratable, Runnable {

	private static final long serialVersionUID = 1L;
	/** how long a process waits for the other processes of its job to start */
	private static final long START_TIMEOUT = 60000l;
	/** how long a call to a process that moves or is restored is tried again */
	private static final long RELOCATION_TIMEOUT = 120000l;
	/** pause before such a call is tried again */
	private static final long RETRY_INTERVAL = 300l;
	/** how often a process waiting at the barrier checks the processes it waits for */
	private static final long WATCH_INTERVAL = 2000l;

	/** how a runtime environment arrives at a process server: first start, backup, migration */
	public static final int MIGRATION_LAUNCH = 1, MIGRATION_RESTORE = 2, MIGRATION_MOVE = 3;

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
	/** the program, serialized, when this object travels */
	private byte[] programState;

	private List<Message> received = new ArrayList<Message>();
	/** messages that arrived for this process, by the superstep they were sent in */
	private Map<Integer, List<Message>> incoming = new HashMap<Integer, List<Message>>();
	/** messages this process sent, by receiver, in superstep sentStep */
	private List<Message>[] sentMsgs;
	private int sentStep = -1;
	/** successors that reached the end of a superstep, by superstep */
	private Map<Integer, Set<Integer>> syncUps = new HashMap<Integer, Set<Integer>>();
	private int releasedSuperstep = -1;
	private String refusedMigrationTarget = null;

	private transient ClassLoader loader;
	private transient Object program;
	private transient Serializable param;
	private transient ReStdOutThread stdOut;
	private transient ReStdErrThread stdErr;
	private transient ReRawDataThread rawData;
	/** output of a migratable program in the current superstep, delivered at its end */
	private transient List<String> heldOut, heldErr;
	private transient Hashtable<String, Worker2Worker> peers;
	private transient Worker2Supernode supernode;
	private transient volatile boolean migrating;
	private transient String migrationTarget;
	/** processes whose worker did not answer and that went to the restorer */
	private transient Set<Integer> lost;
	private transient Thread copyThread;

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
		migrationType = MIGRATION_LAUNCH;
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
		load();
		startServices();
	}

	/** the program, new or as it travelled, and its arguments, with classes from the codebase */
	private void load() throws IntegrityException {
		loader = URLClassLoaderFactory.getURLClassLoader(codebase);
		try {
			if (programState != null) {
				program = read(programState);
			} else {
				Class<?> cls = loader.loadClass(mainClass);
				if (!BSPProgram.class.isAssignableFrom(cls) && !BSPMigratableProgram.class.isAssignableFrom(cls))
					throw new IntegrityException("main class " + mainClass
						+ " implements neither tallaro.bsp.BSPProgram nor tallaro.bsp.BSPMigratableProgram");
				program = cls.getDeclaredConstructor().newInstance();
			}
			param = serializedArgs == null ? null : (Serializable) read(serializedArgs);
		} catch (IntegrityException e) {
			throw e;
		} catch (Exception e) {
			throw new IntegrityException("cannot load program " + mainClass + " from " + codebase, e);
		}
	}

	private Object read(byte[] bytes) throws IOException, ClassNotFoundException {
		return new ObjectInputStream(new ByteArrayInputStream(bytes)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				return Class.forName(desc.getName(), false, loader);
			}
		}.readObject();
	}

	private static byte[] write(Object o) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(o);
		out.close();
		return bytes.toByteArray();
	}

	private void startServices() throws MalformedURLException {
		peers = new Hashtable<String, Worker2Worker>();
		lost = new HashSet<Integer>();
		heldOut = new ArrayList<String>();
		heldErr = new ArrayList<String>();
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
	 * delivered its output. A migratable program that moved ends here with SaveStack.
	 */
	public void run() {
		Thread.currentThread().setContextClassLoader(loader);
		try {
			if (program instanceof BSPMigratableProgram) {
				if (migrationType == MIGRATION_LAUNCH) awaitOtherProcesses();
				if (migrationType == MIGRATION_RESTORE) catchUp();
				((BSPMigratableProgram) program).bspMain(this, param, new StackFrame(this));
			} else {
				awaitOtherProcesses();
				((BSPProgram) program).bspMain(this, param);
			}
			stopOutput();
			barrier();
			mainThread.processFinished();
		} catch (SaveStack e) {
			if (debug) System.out.println("pid " + pid + " left for " + migrationTarget);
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

	/**
	 * A process restored from its backup repeats the superstep; it asks the other processes for
	 * the messages they sent it in that superstep.
	 */
	private void catchUp() throws MigrationInProgressException {
		RePrivilegedExceptionActionWrapper action = new RePrivilegedExceptionActionWrapper(this);
		for (int i = 0; i < procs.length; i++) {
			if (i == pid) continue;
			action.setNextActionPollMessages(i);
			SuperstepMessageListContainer c = (SuperstepMessageListContainer) performOnProcess(action, i);
			if (!c.messageList.isEmpty()) sendMessages(c.messageList, c.superstep);
		}
	}

	/** delivers all output and ends the output threads */
	private void stopOutput() {
		try {
			releaseOutput();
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

	private synchronized void releaseOutput() {
		for (String line : heldOut) stdOut.print(line);
		for (String line : heldErr) stdErr.print(line);
		heldOut.clear();
		heldErr.clear();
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

	/**
	 * Runs a remote action on process p for the program. A process that is moving or has gone from
	 * its worker is looked up again at the supernode and called again; one whose worker does not
	 * answer goes to the restorer when the program is migratable.
	 */
	private Object performOnProcess(RePrivilegedExceptionActionWrapper action, int p) {
		long end = System.currentTimeMillis() + RELOCATION_TIMEOUT;
		while (true) {
			try {
				return perform(action);
			} catch (MigrationInProgressException e) {
				if (System.currentTimeMillis() > end) throw unreachable(p, e);
			} catch (IntegrityException e) {
				if (System.currentTimeMillis() > end) throw unreachable(p, e);
			} catch (PpException e) {
				if (System.currentTimeMillis() > end || !(program instanceof BSPMigratableProgram)) throw unreachable(p, e);
				assumeDead(p);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw unreachable(p, e);
			}
			try {
				Thread.sleep(RETRY_INTERVAL);
				updateGuid(procs[p]);
				RePrivilegedExceptionActionWrapper update = new RePrivilegedExceptionActionWrapper(this);
				update.setNextActionUpdatePeer(p);
				perform(update);
			} catch (Exception e) {
				if (debug) System.err.println("pid " + pid + " cannot locate process " + p + ": " + e);
			}
		}
	}

	private IllegalStateException unreachable(int p, Exception e) {
		return new IllegalStateException("pid " + pid + " cannot reach process " + p + " in superstep " + superstep, e);
	}

	private void assumeDead(int p) {
		boolean added;
		synchronized (lost) {
			added = lost.add(p);
		}
		if (added) restorer.addDeadProcess(p);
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

	/**
	 * Ends the superstep. A migratable process then writes its backup, delivers the superstep's
	 * output and moves when the supernode asked for it; a program that is not migratable refuses
	 * such a request.
	 */
	public void sync() throws AbortedException {
		barrier();
		if (program instanceof BSPMigratableProgram) {
			backup();
			releaseOutput();
			StackFrame frame = new StackFrame(this);
			try {
				if (mayMigrate(frame)) syncMig(frame);
			} catch (SaveStack e) {
				RuntimeEnvironment.<RuntimeException>leave(e);
			}
			return;
		}
		RePrivilegedExceptionActionWrapper action = new RePrivilegedExceptionActionWrapper(this);
		action.setNextActionMainThreadCheckIfMigationExpected();
		String target = (String) performForProgram(action);
		if (target != null && !target.equals(refusedMigrationTarget)) {
			// a BSPProgram keeps its state on the stack, so it cannot move
			System.out.println("pid " + pid + ": migration to " + target + " requested, but the program is not migratable");
			refusedMigrationTarget = target;
			action.setNextActionMigrationFailed();
			performForProgram(action);
		}
	}

	/** SaveStack leaves the program's bspMain, which declares it, through sync, which cannot */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void leave(Throwable t) throws T {
		throw (T) t;
	}

	/** sends the messages of the superstep, waits at the barrier and starts the next superstep */
	private void barrier() {
		RePrivilegedExceptionActionWrapper action = new RePrivilegedExceptionActionWrapper(this);
		synchronized (this) {
			for (int i = 0; i < procs.length; i++) sentMsgs[i] = outgoingMsgs[i];
			sentStep = superstep;
		}
		for (int i = 0; i < procs.length; i++) {
			if (!outgoingMsgs[i].isEmpty()) {
				action.setNextActionSendMessages(i);
				performOnProcess(action, i);
			}
		}
		outgoingMsgs = newMessageLists();
		awaitBarrier(true);
		if (pid != 0) {
			action.setNextActionSyncUp();
			performOnProcess(action, predecessor);
			awaitBarrier(false);
		}
		for (int i = 0; i < successors.length; i++) {
			action.setNextActionSyncDown(i);
			performOnProcess(action, successors[i]);
		}
		synchronized (this) {
			List<Message> msgs = incoming.remove(superstep);
			received = msgs == null ? new ArrayList<Message>() : msgs;
			syncUps.remove(superstep);
			superstep++;
		}
		Collections.sort(received, new Comparator<Message>() {
			public int compare(Message a, Message b) {
				return a.getSender() - b.getSender();
			}
		});
		action.setNextActionMainThreadSuperstepEnd();
		performForProgram(action);
	}

	/**
	 * Waits until the successors have reached the end of the superstep (up) or the predecessor has
	 * released this process. Meanwhile the processes waited for are checked: one whose worker does
	 * not answer is assumed dead, and a predecessor found at another worker (restored or moved) is
	 * told again that this process reached the barrier.
	 */
	private void awaitBarrier(boolean up) {
		int[] awaited = up ? successors : new int[] { predecessor };
		while (true) {
			synchronized (this) {
				if (barrierReached(up)) return;
				waitHere(WATCH_INTERVAL);
				if (barrierReached(up)) return;
			}
			for (int p : awaited) watch(p, !up);
		}
	}

	private boolean barrierReached(boolean up) {
		return up ? count(syncUps.get(superstep)) >= successors.length : releasedSuperstep >= superstep;
	}

	private void watch(int p, boolean isPredecessor) {
		RePrivilegedExceptionActionWrapper action = new RePrivilegedExceptionActionWrapper(this);
		String before = procs[p].getWorker();
		try {
			updateGuid(procs[p]);
			action.setNextActionPingProcess(p);
			perform(action);
			synchronized (lost) {
				lost.remove(p);
			}
			if (isPredecessor && !before.equals(procs[p].getWorker())) {
				action.setNextActionSyncUp();
				perform(action);
			}
		} catch (PpException e) {
			if (program instanceof BSPMigratableProgram) assumeDead(p);
		} catch (Exception e) {
			// moving or being restored
			if (debug) System.err.println("pid " + pid + ": process " + p + " does not answer: " + e);
		}
	}

	private static int count(Set<Integer> s) {
		return s == null ? 0 : s.size();
	}

	private void waitHere(long millis) {
		try {
			wait(millis);
		} catch (InterruptedException e) {
		}
	}

	public List<Message> getMessages() {
		return received;
	}

	public void printStdOut(String line) {
		if (program instanceof BSPMigratableProgram) {
			synchronized (this) {
				heldOut.add(line);
			}
		} else stdOut.print(line);
	}

	public void printStdErr(String line) {
		if (program instanceof BSPMigratableProgram) {
			synchronized (this) {
				heldErr.add(line);
			}
		} else stdErr.print(line);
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

	/**
	 * Moves this process to the worker that mayMigrate found: the destination prepares a process
	 * server, and this object with the program travels to its migration service. Throws SaveStack
	 * when the process has left; a failed migration is reported and the process stays.
	 */
	public void syncMig(StackFrame stackFrame) throws SaveStack {
		String target = migrationTarget;
		RePrivilegedExceptionActionWrapper action = new RePrivilegedExceptionActionWrapper(this);
		try {
			action.setNextActionInitRemoteNodeForProcess(target);
			URL destination = Server.exchangeGUID(supernode.getWorkerUrl(target), (String) perform(action));
			flush();
			waitUntilBackupCopyWritten();
			synchronized (this) {
				migrating = true;
				keepState(MIGRATION_MOVE);
			}
			((Service) Server.getDefaultServer().getProxyFactory().createProxy(
				new URL(destination + "/PadMig"), Service.class)).continueAsyncExecution(stackFrame);
		} catch (Exception e) {
			synchronized (this) {
				migrating = false;
			}
			System.out.println("pid " + pid + ": migration to " + target + " failed: " + e);
			refusedMigrationTarget = target;
			action.setNextActionMigrationFailed();
			performForProgram(action);
			return;
		}
		stopOutput();
		throw new SaveStack();
	}

	/**
	 * True when the supernode asked for a migration of this process to a worker that has not
	 * failed before.
	 */
	public boolean mayMigrate(StackFrame stackFrame) throws SaveStack {
		RePrivilegedExceptionActionWrapper action = new RePrivilegedExceptionActionWrapper(this);
		action.setNextActionMainThreadCheckIfMigationExpected();
		String target = (String) performForProgram(action);
		migrationTarget = target != null && !target.equals(refusedMigrationTarget) ? target : null;
		return migrationTarget != null;
	}

	/** the program goes with this object, which arrives as the given kind */
	private void keepState(int type) throws IOException {
		migrationType = type;
		programState = write(program);
	}

	// calls from the other processes, through their workers and the process server

	private void checkNotMigrating() throws MigrationInProgressException {
		if (migrating) throw new MigrationInProgressException("process " + pid + " is moving");
	}

	/**
	 * Stores the messages for the given superstep. A process that repeats a superstep after its
	 * restore sends them again; they replace those of the same sender.
	 */
	public synchronized void sendMessages(List<Message> messages, int step) throws MigrationInProgressException {
		checkNotMigrating();
		List<Message> msgs = incoming.get(step);
		if (msgs == null) incoming.put(step, msgs = new ArrayList<Message>());
		Set<Integer> senders = new HashSet<Integer>();
		for (Message m : messages) senders.add(m.getSender());
		for (Iterator<Message> i = msgs.iterator(); i.hasNext();)
			if (senders.contains(i.next().getSender())) i.remove();
		msgs.addAll(messages);
	}

	/** the messages this process sent to process p in the given superstep, if that is the last one it sent */
	public synchronized SuperstepMessageListContainer pollMessages(int p, int step) throws MigrationInProgressException {
		checkNotMigrating();
		return new SuperstepMessageListContainer(step, step == sentStep ? sentMsgs[p] : new ArrayList<Message>());
	}

	/** a successor reached the end of the given superstep */
	public synchronized boolean syncUp(int step, int from) throws MigrationInProgressException {
		checkNotMigrating();
		Set<Integer> s = syncUps.get(step);
		if (s == null) syncUps.put(step, s = new HashSet<Integer>());
		s.add(from);
		notifyAll();
		return false;
	}

	/** the predecessor releases this process from the barrier of the given superstep */
	public synchronized void syncDown(int step, int from) throws MigrationInProgressException {
		checkNotMigrating();
		if (step > releasedSuperstep) releasedSuperstep = step;
		notifyAll();
	}

	// migration and backups

	public int getMigrationType() {
		return migrationType;
	}

	public void restore(ProcessServer server) throws MalformedURLException, IntegrityException {
		mainThread = server;
		load();
		startServices();
	}

	public void migrationCompleted() {
		mainThread.processMigrated();
	}

	/**
	 * Writes the backup of the superstep that starts now, <job>-<pid>-<superstep>.obj in the
	 * worker's backup folder, has it signed and copied to another worker and removes old ones.
	 */
	private void backup() {
		String name = procs[0].getJob().getId() + "-" + pid + "-" + superstep + ".obj";
		RePrivilegedExceptionActionWrapper action = new RePrivilegedExceptionActionWrapper(this);
		try {
			waitUntilBackupCopyWritten();
			byte[] state;
			synchronized (this) {
				keepState(MIGRATION_RESTORE);
				state = write(new StackFrame(this));
			}
			Files.write(new File(mainThread.getBackupDir(), name).toPath(), state);
			action.setNextActionSignBackup(name);
			perform(action);
			action.setNextActionCopyBackup(name);
			perform(action);
			action.setNextActionDeleteOldBackups();
			perform(action);
		} catch (Exception e) {
			System.err.println("backup " + name + " of pid " + pid + " failed: " + e);
			if (debug) e.printStackTrace();
		}
	}

	/**
	 * Has the worker of the next process of the job that runs elsewhere store a copy of the
	 * backup, fetched from this worker's backup folder, in the background.
	 */
	public void copyBackup(final String name) throws PpException, IntegrityException, tallaro.InternalException {
		updateGuid(procs[pid]);
		for (int i = 1; i < procs.length; i++) {
			final JobProcess p = procs[(pid + i) % procs.length];
			if (p.getWorker().equals(procs[pid].getWorker())) continue;
			copyThread = new Thread() {
				public void run() {
					try {
						getOrResolvePeer(p.getWorker()).storeBackupCopy(p.getJob(), name,
							new URL(System.getProperty("tallaro.worker.url")));
					} catch (Exception e) {
						System.err.println("copy of backup " + name + " to worker " + p.getWorker() + " failed: " + e);
					}
				}
			};
			copyThread.start();
			return;
		}
	}

	public void waitUntilBackupCopyWritten() {
		Thread t = copyThread;
		if (t == null) return;
		try {
			t.join();
		} catch (InterruptedException e) {
		}
	}
}
