/*
 * Keeps the supernode's tables of logged-in workers, logged-in consumers and jobs with per-process
 * records, and passes peer events on to a scheduler chosen at start-up. Remote calls find out who
 * is calling through Server.getCallerGuid. A consumer's newJob registers the job and hands it to
 * the scheduler. The scheduler answers through startProcesses, which records where each process
 * runs and tells the consumer once all are placed. When a worker is lost (reportDeadWorker,
 * expungeDeadPeers), it is removed, the scheduler is told, and a thread asks surviving processes
 * of each affected job to supervise restarts.
 */
package tallaro.supernode;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import padrmi.Server;
import padrmi.exception.PpException;

import tallaro.IntegrityException;
import tallaro.InternalException;
import tallaro.Job;
import tallaro.JobProcess;
import tallaro.MigrationInProgressException;
import tallaro.NotEnoughWorkersException;
import tallaro.service.Consumer2Supernode;
import tallaro.service.LbGui2Supernode;
import tallaro.service.Supernode2Consumer;
import tallaro.service.Worker2ProcessServer;
import tallaro.service.Worker2Supernode;
import tallaro.service.Worker2Worker;
import tallaro.supernode.sched.DynamicParameterContainer;
import tallaro.supernode.sched.RequirementsContainer;
import tallaro.supernode.sched.Scheduler;
import tallaro.supernode.sched.SchedulerListener;
import tallaro.supernode.sched.StaticParameterContainer;

/**
 * The supernode's remote objects for workers, consumers and the demo windows, and the listener of
 * its scheduler. Peers are known by their PadRMI GUID. Calls to the scheduler hold its lock; the
 * peer and job tables are guarded by their own locks, which are never held while calling out.
 */
public class Peer2SupernodeImpl implements Worker2Supernode, Consumer2Supernode, LbGui2Supernode, SchedulerListener {

	/** a logged-in peer: where it serves and when it was last heard of */
	private static class PeerEntry {
		/**
		 * Set at login and never changed; proxies to the peer are built from it.
		 */
		URL url;
		/**
		 * Starts at creation time, is refreshed by ping and reportBack, and is compared by
		 * expungeDeadPeers.
		 */
		long lastSeen = System.currentTimeMillis();

		PeerEntry(URL url) {
			this.url = url;
		}
	}

	private Hashtable<String, PeerEntry> workers = new Hashtable<String, PeerEntry>();
	private Hashtable<String, PeerEntry> consumers = new Hashtable<String, PeerEntry>();
	/**
	 * Keyed by Job, whose equality is its id alone, so a Job received back from a peer finds its
	 * entry.
	 */
	private Hashtable<Job, JobMetaData> jobs = new Hashtable<Job, JobMetaData>();
	/**
	 * Read and incremented only under the jobs lock in newJob, so ids are unique and rise from 1.
	 */
	private long nextJobId = 1;
	private Scheduler scheduler;

	/**
	 * Creates the scheduler named by tallaro.supernode.scheduler, SimpleScheduler by default.
	 */
	public Peer2SupernodeImpl() throws IntegrityException {
		String name = System.getProperty("tallaro.supernode.scheduler", "tallaro.supernode.sched.simple.SimpleScheduler");
		try {
			// The class must have a public constructor taking a SchedulerListener; it receives
			// this object as its listener.
			scheduler = (Scheduler) Class.forName(name).getConstructor(SchedulerListener.class).newInstance(this);
		} catch (Exception e) {
			// Any failure (class missing, no such constructor, constructor throwing) becomes an
			// IntegrityException.
			throw new IntegrityException("cannot create scheduler " + name, e);
		}
	}

	public void ping() {
		String caller = Server.getCallerGuid();
		// Callers without a GUID are ignored.
		if (caller == null) return;
		PeerEntry entry = workers.get(caller);
		// Workers are checked first; an unknown caller changes nothing.
		if (entry == null) entry = consumers.get(caller);
		if (entry != null) entry.lastSeen = System.currentTimeMillis();
	}

	// workers

	public void login(StaticParameterContainer stats, DynamicParameterContainer state) throws InternalException {
		String id = Server.getCallerGuid();
		// Checked before the put, so a worker logging in again with the same GUID is reported as a
		// load change, not a new worker.
		boolean known = workers.containsKey(id);
		// Replacing the entry updates the URL and resets lastSeen.
		workers.put(id, new PeerEntry(Server.getCallerURL()));
		if (Supernode.debug) System.out.println("worker " + id + " logged in from " + Server.getCallerURL()
				+ " with power " + stats.cpuPower + " (" + state.availCpuPower + " available)");
		synchronized (scheduler) {
			if (known) scheduler.workerLoadChanged(id, state);
			else scheduler.workerJoined(id, stats, state);
		}
	}

	public void reportBack(DynamicParameterContainer state) throws IntegrityException, InternalException {
		String id = Server.getCallerGuid();
		PeerEntry entry = workers.get(id);
		// An unknown worker is rejected before the scheduler is touched.
		if (entry == null) throw new IntegrityException("worker " + id + " is not logged in");
		entry.lastSeen = System.currentTimeMillis();
		if (Supernode.debug) System.out.println("worker " + id + " reports " + state.availCpuPower + " available");
		synchronized (scheduler) {
			scheduler.workerLoadChanged(id, state);
		}
	}

	public void requestJobExitNotification(Job job) throws IntegrityException {
		getJobMetaData(job).exitNotifications.add(Server.getCallerGuid());
	}

	public Set<String> getPreviouslyAttachedWorkers(Job job) throws IntegrityException {
		// A new set, so the caller never holds the table's own collection.
		return new HashSet<String>(getJobMetaData(job).previousHostingPeers);
	}

	public void processExited(JobProcess p) throws IntegrityException, InternalException {
		JobMetaData meta = getJobMetaData(p.getJob());
		JobProcessMetaData pmeta = meta.processes.get(p.getPid());
		boolean allExited = true;
		synchronized (jobs) {
			// The lookup ran outside the lock; the check is inside so it pairs with the update
			// below.
			if (pmeta == null || pmeta.process == null) throw new IntegrityException("no such process: " + p);
			pmeta.exited = true;
			// For a job of 3 processes with 2 already exited, the third exit makes allExited true.
			for (JobProcessMetaData m : meta.processes.values()) allExited &= m.exited;
			// Once the last process exits the job is dropped, so later calls for it throw
			// IntegrityException.
			if (allExited) jobs.remove(p.getJob());
		}
		synchronized (scheduler) {
			try {
				// An IntegrityException here is only printed, since the scheduler may already have
				// dropped the job.
				scheduler.processFinished(pmeta.process);
				if (allExited) scheduler.jobDied(p.getJob());
			} catch (IntegrityException e) {
				// the scheduler dropped the job already
				if (Supernode.debug) e.printStackTrace();
			}
		}
	}

	public void migrationAborted(JobProcess p) throws IntegrityException {
		System.err.println("migration of process " + p + " aborted");
	}

	/** the calling worker is the destination; p still names the source */
	public void migrationDestinationReached(JobProcess p) throws IntegrityException, InternalException {
		JobProcessMetaData pmeta = getProcessMetaData(p.getJob(), p.getPid());
		String destination = Server.getCallerGuid();
		// Read before setWorker below, which overwrites it with the destination.
		String source = pmeta.process.getWorker();
		getJobMetaData(p.getJob()).previousHostingPeers.add(destination);
		synchronized (scheduler) {
			// If the scheduler throws, the table keeps naming the source.
			scheduler.processMigrated(new JobProcess(p.getJob(), p.getPid(), destination), source);
		}
		pmeta.process.setWorker(destination);
	}

	/** false when another worker restores the process already */
	public boolean deadProcessAssumed(JobProcess p, int pid) throws IntegrityException {
		JobProcessMetaData pmeta = getProcessMetaData(p.getJob(), p.getPid());
		synchronized (jobs) {
			// Under the jobs lock the first worker to ask claims the restore; any later one gets
			// false.
			if (pmeta.restoringWorker != null) return false;
			pmeta.restoringWorker = Server.getCallerGuid();
			return true;
		}
	}

	/**
	 * When the process is really dead, its worker is dropped and the scheduler places it anew.
	 */
	public void deadProcessVerified(JobProcess p, int pid, boolean dead) throws IntegrityException, InternalException {
		JobProcessMetaData pmeta = getProcessMetaData(p.getJob(), p.getPid());
		if (!dead) {
			synchronized (jobs) {
				// Releasing the claim lets another worker report the process again later.
				pmeta.restoringWorker = null;
			}
			return;
		}
		// reportDeadWorker pings the worker itself before dropping it.
		reportDeadWorker(pmeta.process.getWorker());
	}

	/** tells the other processes of the job that the dead process is back */
	public void deadProcessRestored(JobProcess p, int pid, int superstep) throws IntegrityException, InternalException {
		JobMetaData meta = getJobMetaData(p.getJob());
		synchronized (jobs) {
			// Clearing the claim lets a later failure of this process be reported again.
			meta.processes.get(p.getPid()).restoringWorker = null;
		}
		for (JobProcessMetaData m : meta.processes.values()) {
			// Exited processes and the restored one are skipped.
			if (m.exited || m.process.getPid() == p.getPid()) continue;
			try {
				getProcessServer(m.process).deadProcessRestored(p.getPid());
			} catch (Exception e) {
				// A failure is logged and the loop goes on, so the other processes are still told.
				System.err.println("error telling process " + m.process + " of restored process " + p);
				if (Supernode.debug) e.printStackTrace();
			}
		}
	}

	// consumers

	public void login() {
		String id = Server.getCallerGuid();
		// No check: a consumer logging in again just replaces its entry.
		consumers.put(id, new PeerEntry(Server.getCallerURL()));
		if (Supernode.debug) System.out.println("consumer " + id + " logged in from " + Server.getCallerURL());
	}

	public Job newJob(String description, int processCount, RequirementsContainer requirements)
			throws InternalException, NotEnoughWorkersException {
		String consumer = Server.getCallerGuid();
		// Only logged-in consumers may create jobs, and at least one worker must be known.
		if (!consumers.containsKey(consumer)) throw new InternalException("consumer " + consumer + " is not logged in");
		if (workers.isEmpty()) throw new NotEnoughWorkersException("no workers available");
		Job job;
		synchronized (jobs) {
			job = new Job(nextJobId++, Server.getCallerUser(), description, processCount, consumer);
			// Registered before the scheduler sees the job, so startProcesses, called back by the
			// scheduler, finds it.
			jobs.put(job, new JobMetaData(job));
		}
		if (Supernode.debug) System.out.println("new job " + job + " with " + processCount + " processes");
		try {
			synchronized (scheduler) {
				// For example, after jobs 1 and 2 the next job gets id 3; if placement fails, that
				// id is not reused.
				scheduler.newJob(job, requirements);
			}
		} catch (InternalException e) {
			// On failure the job is unregistered and the scheduler's exception passes on to the
			// consumer.
			jobs.remove(job);
			throw e;
		} catch (NotEnoughWorkersException e) {
			jobs.remove(job);
			throw e;
		}
		return job;
	}

	public JobProcess[] getWorkersAttachedToJob(Job job) throws IntegrityException {
		JobMetaData meta = getJobMetaData(job);
		synchronized (jobs) {
			// started is set only in startProcesses once every process is placed, so
			// placedProcesses finds each pid 0 to n-1.
			if (!meta.started) throw new IntegrityException("job " + job + " has not been started yet");
			return placedProcesses(meta);
		}
	}

	public List<Job> getAllActiveJobs() {
		String consumer = Server.getCallerGuid();
		List<Job> list = new ArrayList<Job>();
		synchronized (jobs) {
			for (Job job : jobs.keySet())
				if (job.getConsumerPeer().equals(consumer)) list.add(job);
		}
		return list;
	}

	// all peers

	public void logout() throws InternalException {
		String id = Server.getCallerGuid();
		// A GUID found among consumers returns here; only otherwise are workers checked.
		if (consumers.remove(id) != null) return;
		if (workers.remove(id) != null) {
			if (Supernode.debug) System.out.println("worker " + id + " logged out");
			synchronized (scheduler) {
				scheduler.workerLeft(id);
			}
		}
	}

	public URL getConsumerUrl(String peerId) throws IntegrityException {
		PeerEntry entry = consumers.get(peerId);
		if (entry == null) throw new IntegrityException("unknown consumer " + peerId);
		return entry.url;
	}

	public URL getWorkerUrl(String peerId) throws IntegrityException {
		PeerEntry entry = workers.get(peerId);
		if (entry == null) throw new IntegrityException("unknown worker " + peerId);
		return entry.url;
	}

	public String locateProcess(Job job, int pid) throws IntegrityException {
		// Answered from the supernode's own table, which migrateProcess and
		// migrationDestinationReached keep updated.
		return getProcessMetaData(job, pid).process.getWorker();
	}

	/**
	 * A worker that does not answer a ping is dropped, and the scheduler places its processes
	 * anew.
	 */
	public void reportDeadWorker(String peerId) throws InternalException {
		PeerEntry entry = workers.get(peerId);
		// A worker already dropped is ignored.
		if (entry == null) return;
		try {
			// If the worker still answers, the report is disregarded.
			workerProxy(entry.url).ping();
			return;
		} catch (Exception e) {
			System.out.println("worker " + peerId + " reported dead");
		}
		// Collected before the removal and workerLeft, as copies naming the old worker, so the
		// list survives reassignment.
		List<JobProcess> lost = processesOn(peerId);
		// Removed before the scheduler is told, so scheduler moves of its processes through
		// migrateProcess take the gone-worker branch and only update the table.
		workers.remove(peerId);
		synchronized (scheduler) {
			scheduler.workerLeft(peerId);
		}
		superviseRestarts(lost);
	}

	/**
	 * Every process of the job that has not exited ends on its worker.
	 */
	public void killJob(Job job) throws IntegrityException, InternalException {
		JobMetaData meta;
		JobProcess[] procs;
		synchronized (jobs) {
			// Removed first, so concurrent calls for this job already fail while its processes are
			// being killed.
			meta = jobs.remove(job);
			if (meta == null) throw new IntegrityException("no such job: " + job);
			List<JobProcess> running = new ArrayList<JobProcess>();
			for (JobProcessMetaData m : meta.processes.values())
				if (m.process != null && !m.exited) running.add(m.process);
			procs = running.toArray(new JobProcess[running.size()]);
		}
		if (Supernode.debug) System.out.println("killing job " + job);
		// Each process is killed remotely while the scheduler lock is held; scheduler
		// IntegrityExceptions are only printed, so the rest still run.
		synchronized (scheduler) {
			for (JobProcess p : procs) {
				killProcess(p);
				try {
					scheduler.processFinished(p);
				} catch (IntegrityException e) {
					if (Supernode.debug) e.printStackTrace();
				}
			}
			try {
				scheduler.jobDied(job);
			} catch (IntegrityException e) {
				if (Supernode.debug) e.printStackTrace();
			}
		}
	}

	/**
	 * Drops workers and consumers that have not been heard of for the given time.
	 */
	public void expungeDeadPeers(long expirationInterval) {
		// With an interval of 60000 at time 1000000 the limit is 940000, and a peer last seen at
		// 939999 is dropped.
		long limit = System.currentTimeMillis() - expirationInterval;
		for (Iterator<Map.Entry<String, PeerEntry>> i = consumers.entrySet().iterator(); i.hasNext();)
			if (i.next().getValue().lastSeen < limit) i.remove();
		// Iterates over a copy because the loop removes from workers; each expired worker is
		// handled like a dead one in reportDeadWorker, without the ping.
		for (Map.Entry<String, PeerEntry> e : new ArrayList<Map.Entry<String, PeerEntry>>(workers.entrySet())) {
			if (e.getValue().lastSeen >= limit) continue;
			System.out.println("worker " + e.getKey() + " expired");
			List<JobProcess> lost = processesOn(e.getKey());
			workers.remove(e.getKey());
			synchronized (scheduler) {
				try {
					scheduler.workerLeft(e.getKey());
				} catch (InternalException ie) {
					// Printed only, so the remaining workers are still expunged.
					ie.printStackTrace();
				}
			}
			superviseRestarts(lost);
		}
	}

	public Object getScheduleSnapshot() {
		synchronized (scheduler) {
			return scheduler.getScheduleSnapshot();
		}
	}

	// scheduler listener

	/**
	 * Records where the processes run. Once every process of the job is placed, the consumer is
	 * told that the job started.
	 */
	public void startProcesses(JobProcess[] processes) throws IntegrityException {
		// Expects a non-empty array whose processes all belong to one job.
		final JobMetaData meta = getJobMetaData(processes[0].getJob());
		final JobProcess[] all;
		synchronized (jobs) {
			for (JobProcess p : processes) {
				// Placements are recorded even when the job has already started.
				meta.processes.get(p.getPid()).process = p;
				meta.previousHostingPeers.add(p.getWorker());
			}
			for (JobProcessMetaData m : meta.processes.values())
				if (m.process == null || meta.started) return;
			meta.started = true;
			all = placedProcesses(meta);
		}
		// The consumer is called on its own thread, so the scheduler's caller does not wait on the
		// remote call.
		new Thread() {
			public void run() {
				try {
					((Supernode2Consumer) Server.getDefaultServer().getProxyFactory().createProxy(
						new URL(getConsumerUrl(meta.job.getConsumerPeer()) + "/" + Supernode2Consumer.class.getSimpleName()),
						Supernode2Consumer.class)).jobStarted(all);
				} catch (Exception e) {
					// A failure is only logged; the job stays registered as started.
					System.err.println("error telling the consumer that job " + meta.job + " started");
					if (Supernode.debug) e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Asks the process server of the process to migrate to the given worker; with no process
	 * given, one of the processes on from.
	 */
	public void migrateProcess(String from, String to, JobProcess process)
			throws MalformedURLException, IntegrityException, MigrationInProgressException, PpException {
		if (process == null) {
			synchronized (jobs) {
				// Takes the first placed, non-exited process found on from.
				for (JobMetaData meta : jobs.values())
					for (JobProcessMetaData m : meta.processes.values())
						if (process == null && m.process != null && !m.exited && from.equals(m.process.getWorker()))
							process = m.process;
			}
			if (process == null) throw new IntegrityException("no process on worker " + from);
		}
		// When from is no longer a known worker, only the table is changed and no remote call is
		// made.
		if (!workers.containsKey(from)) {
			// the process went with its worker; it is restored from its backup at the new place
			if (Supernode.debug) System.out.println("process " + process + " of gone worker " + from + " placed on " + to);
			getProcessMetaData(process.getJob(), process.getPid()).process.setWorker(to);
			return;
		}
		// a process already on the target stays where it is
		if (to.equals(process.getWorker())) return;
		if (Supernode.debug) System.out.println("migrating " + process + " from " + from + " to " + to);
		// Only announces the move to the process's server; the table changes when the destination
		// calls migrationDestinationReached.
		getProcessServer(process).migrationExpected(to);
	}

	public void killProcess(JobProcess p) {
		try {
			Worker2ProcessServer ps = getProcessServer(p);
			try {
				// An IntegrityException here means nothing runs there; shutdown is still sent.
				ps.prepareCancelExecution();
			} catch (IntegrityException e) {
				// no process runs there any more
			}
			ps.shutdown();
		} catch (Exception e) {
			// Any other failure, including reaching the worker, is logged and not thrown.
			System.err.println("error killing process " + p);
			if (Supernode.debug) e.printStackTrace();
		}
	}

	// helpers

	/** the running processes on a worker, before the scheduler places them anew */
	private List<JobProcess> processesOn(String worker) {
		List<JobProcess> list = new ArrayList<JobProcess>();
		synchronized (jobs) {
			for (JobMetaData meta : jobs.values())
				for (JobProcessMetaData m : meta.processes.values())
					if (m.process != null && !m.exited && worker.equals(m.process.getWorker()))
						list.add(new JobProcess(m.process.getJob(), m.process.getPid(), worker));
		}
		return list;
	}

	/** for each process of a gone worker, a surviving process of its job has it restored */
	private void superviseRestarts(final List<JobProcess> lost) {
		if (lost.isEmpty()) return;
		// Restarts are arranged on a separate thread, so the caller returns at once.
		new Thread() {
			public void run() {
				for (JobProcess p : lost) {
					JobMetaData meta = jobs.get(p.getJob());
					// Jobs removed in the meantime are skipped.
					if (meta == null) continue;
					for (JobProcessMetaData m : meta.processes.values()) {
						// Candidates must be placed, not exited and not among the lost ones.
						if (m.exited || m.process == null || lost.contains(m.process)) continue;
						try {
							getProcessServer(m.process).superviseProcessRestart(p.getPid());
							// The first process that accepts ends the search; if none accepts,
							// nothing more is done for that pid.
							break;
						} catch (Exception e) {
							if (Supernode.debug) System.err.println("process " + m.process + " cannot supervise the restart of " + p + ": " + e);
						}
					}
				}
			}
		}.start();
	}

	private JobMetaData getJobMetaData(Job job) throws IntegrityException {
		JobMetaData meta = jobs.get(job);
		if (meta == null) throw new IntegrityException("no such job: " + job);
		return meta;
	}

	private JobProcessMetaData getProcessMetaData(Job job, int pid) throws IntegrityException {
		JobProcessMetaData pmeta = getJobMetaData(job).processes.get(pid);
		// An entry that exists but is not yet placed counts as missing.
		if (pmeta == null || pmeta.process == null) throw new IntegrityException("no such process: " + pid + " of job " + job);
		return pmeta;
	}

	private static JobProcess[] placedProcesses(JobMetaData meta) {
		// Indexed by pid; every pid from 0 to n-1 must have a placed entry, which the callers
		// check beforehand.
		JobProcess[] all = new JobProcess[meta.job.getNumberOfProcessors()];
		for (int i = 0; i < all.length; i++) {
			JobProcess p = meta.processes.get(i).process;
			all[i] = new JobProcess(p.getJob(), p.getPid(), p.getWorker());
		}
		return all;
	}

	private Worker2Worker workerProxy(URL workerUrl) throws MalformedURLException {
		// The service sits under the worker's URL followed by the interface's simple name.
		return (Worker2Worker) Server.getDefaultServer().getProxyFactory().createProxy(
			new URL(workerUrl + "/" + Worker2Worker.class.getSimpleName()), Worker2Worker.class);
	}

	/** the process server of the process, reached through its worker */
	private Worker2ProcessServer getProcessServer(JobProcess p) throws MalformedURLException, IntegrityException, PpException {
		URL workerUrl = getWorkerUrl(p.getWorker());
		// Two remote steps: the worker names the process server's GUID, which then replaces the
		// worker's GUID in its URL.
		String id = workerProxy(workerUrl).getProcessServerId(p);
		return (Worker2ProcessServer) Server.getDefaultServer().getProxyFactory().createProxy(
			new URL(Server.exchangeGUID(workerUrl, id) + "/" + Worker2ProcessServer.class.getSimpleName()), Worker2ProcessServer.class);
	}
}
