package tallaro.supernode.sched.dhs;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;

import padrmi.exception.PpException;

import tallaro.IntegrityException;
import tallaro.InternalException;
import tallaro.Job;
import tallaro.JobProcess;
import tallaro.MigrationInProgressException;
import tallaro.NotEnoughWorkersException;
import tallaro.supernode.sched.DynamicParameterContainer;
import tallaro.supernode.sched.RequirementsContainer;
import tallaro.supernode.sched.Scheduler;
import tallaro.supernode.sched.SchedulerListener;
import tallaro.supernode.sched.StaticParameterContainer;
import tallaro.supernode.sched.dhht.HashObject;

/**
 * Double hashing: process i of a job carries random bytes g[i], and it belongs to the peer with
 * the smallest getSlope() * h(guid, g[i]), the slope being 1/(CPU factor * CPU availability).
 * After every join, leave or load change each process whose responsible peer is not the worker
 * it runs on (or is headed to) is migrated through the listener.
 * <p>
 * The scheduler itself is the schedule snapshot. It travels without its listener and without
 * the migrations under way.
 */
public class DoubleHashingScheduler extends Scheduler implements Serializable {

	private static final long serialVersionUID = 1L;

	/** A worker as the scheduler sees it. */
	public static class Peer implements Serializable {
		private static final long serialVersionUID = 1L;

		private double cpuFactor;
		private double cpuAvailability;

		public Peer(double cpuFactor, double cpuAvailability) {
			this.cpuFactor = cpuFactor;
			this.cpuAvailability = cpuAvailability;
		}

		/** 1/(CPU factor * CPU availability); infinite for a peer without weight */
		public double getSlope() {
			return 1 / (cpuFactor * cpuAvailability);
		}

		public double getCpuFactor() {
			return cpuFactor;
		}

		public double getCpuAvailability() {
			return cpuAvailability;
		}

		public void setCpuAvailability(double cpuAvailability) {
			this.cpuAvailability = cpuAvailability;
		}
	}

	/** A job's processes, indexed by pid (finished ones are null), and their random bytes. */
	public static class DoubleHashedJob implements Serializable {
		private static final long serialVersionUID = 1L;

		public JobProcess[] processes;
		public byte[][] g;

		public DoubleHashedJob(JobProcess[] processes, byte[][] g) {
			this.processes = processes;
			this.g = g;
		}
	}

	private static final Random random = new Random();

	private Hashtable<String, Peer> peers = new Hashtable<String, Peer>();
	private Hashtable<Job, DoubleHashedJob> jobs = new Hashtable<Job, DoubleHashedJob>();
	/** the worker each migrating process is headed to */
	private transient Hashtable<JobProcess, String> migrationTargets = new Hashtable<JobProcess, String>();

	public DoubleHashingScheduler(SchedulerListener listener) {
		super(listener);
	}

	public void setListener(SchedulerListener listener) {
		this.listener = listener;
	}

	/**
	 * Decisions are taken in the calling thread, so there is no thread to start. A rebuilt
	 * scheduler checks that every job has random bytes for each of its processes, and it forgets
	 * the migrations under way: they will not be reported to this listener.
	 */
	public synchronized void initThread() throws IntegrityException {
		for (Map.Entry<Job, DoubleHashedJob> entry : jobs.entrySet())
			if (entry.getValue().g.length != entry.getValue().processes.length)
				throw new IntegrityException("job " + entry.getKey().getId() + " lacks random bytes");
		migrationTargets.clear();
	}

	public Map<String, Peer> getPeers() {
		return peers;
	}

	public Hashtable<Job, DoubleHashedJob> getJobs() {
		return jobs;
	}

	/** hashes the guid together with the bytes into [0,1) */
	public static double h(String guid, byte[] bytes) {
		return HashObject.toUnitInterval(guid.getBytes(StandardCharsets.UTF_8), bytes);
	}

	/** the peer with the smallest slope * h, null when no peer has weight */
	private String owner(byte[] g) {
		String best = null;
		double min = 0;
		for (Map.Entry<String, Peer> entry : peers.entrySet()) {
			Peer peer = entry.getValue();
			if (!(peer.getCpuFactor() * peer.getCpuAvailability() > 0))
				continue;
			double value = peer.getSlope() * h(entry.getKey(), g);
			if (best == null || value < min) {
				best = entry.getKey();
				min = value;
			}
		}
		return best;
	}

	@Override
	public synchronized void newJob(Job job, RequirementsContainer requirements)
			throws InternalException, NotEnoughWorkersException {
		int n = job.getNumberOfProcessors();
		DoubleHashedJob dhj = new DoubleHashedJob(new JobProcess[n], new byte[n][8]);
		for (int i = 0; i < n; i++) {
			random.nextBytes(dhj.g[i]);
			String owner = owner(dhj.g[i]);
			if (owner == null)
				throw new NotEnoughWorkersException("no worker with computation power");
			dhj.processes[i] = new JobProcess(job, i, owner);
		}
		jobs.put(job, dhj);
		try {
			listener.startProcesses(dhj.processes);
		} catch (IntegrityException e) {
			jobs.remove(job);
			throw new InternalException("could not start the processes of job " + job.getId(), e);
		} catch (InternalException e) {
			jobs.remove(job);
			throw e;
		}
	}

	@Override
	public synchronized void workerJoined(String worker, StaticParameterContainer staticParams,
			DynamicParameterContainer dynamicParams) throws InternalException {
		peers.put(worker, new Peer(staticParams.cpuPower, dynamicParams.availCpuPower));
		rebalance();
	}

	@Override
	public synchronized void workerLeft(String worker) throws InternalException {
		if (peers.remove(worker) != null)
			rebalance();
	}

	@Override
	public synchronized void workerLoadChanged(String worker, DynamicParameterContainer dynamicParams)
			throws InternalException {
		Peer peer = peers.get(worker);
		if (peer == null || peer.getCpuAvailability() == dynamicParams.availCpuPower)
			return;
		peer.setCpuAvailability(dynamicParams.availCpuPower);
		rebalance();
	}

	/**
	 * Migrates every process that neither runs on its responsible peer nor is headed to it. The
	 * migrations are asked for after all are found, since a listener may report them back at once.
	 */
	private void rebalance() {
		List<JobProcess> moves = new ArrayList<JobProcess>();
		List<String> targets = new ArrayList<String>();
		for (DoubleHashedJob dhj : jobs.values()) {
			for (int i = 0; i < dhj.processes.length; i++) {
				JobProcess p = dhj.processes[i];
				if (p == null)
					continue;
				String owner = owner(dhj.g[i]);
				// with no peer of weight the processes wait for one
				if (owner == null)
					return;
				if (!owner.equals(p.getWorker()) && !owner.equals(migrationTargets.get(p))) {
					moves.add(p);
					targets.add(owner);
				}
			}
		}
		for (int i = 0; i < moves.size(); i++)
			migrate(moves.get(i), targets.get(i));
	}

	private void migrate(JobProcess p, String to) {
		migrationTargets.put(p, to);
		try {
			listener.migrateProcess(p.getWorker(), to, p);
		} catch (MalformedURLException | IntegrityException | MigrationInProgressException | PpException e) {
			// asked for again at the next change
			System.err.println("DoubleHashingScheduler: could not migrate " + p.getJob().getId() + "-"
					+ p.getPid() + " to " + to + ": " + e);
			migrationTargets.remove(p);
		}
	}

	private DoubleHashedJob jobOf(JobProcess p) throws IntegrityException {
		DoubleHashedJob dhj = jobs.get(p.getJob());
		if (dhj == null || p.getPid() < 0 || p.getPid() >= dhj.processes.length
				|| dhj.processes[p.getPid()] == null)
			throw new IntegrityException("no such process: " + p.getJob().getId() + "-" + p.getPid());
		return dhj;
	}

	@Override
	public synchronized void processMigrated(JobProcess p, String formerWorker)
			throws IntegrityException, InternalException {
		DoubleHashedJob dhj = jobOf(p);
		JobProcess own = dhj.processes[p.getPid()];
		own.setWorker(p.getWorker());
		migrationTargets.remove(own);
		// the responsible peer may have changed while the process was moving
		String owner = owner(dhj.g[p.getPid()]);
		if (owner != null && !owner.equals(own.getWorker()))
			migrate(own, owner);
	}

	@Override
	public synchronized void processFinished(JobProcess p) throws IntegrityException, InternalException {
		DoubleHashedJob dhj = jobOf(p);
		migrationTargets.remove(p);
		dhj.processes[p.getPid()] = null;
		for (JobProcess jp : dhj.processes)
			if (jp != null)
				return;
		jobs.remove(p.getJob());
	}

	@Override
	public synchronized void jobDied(Job job) throws IntegrityException, InternalException {
		DoubleHashedJob dhj = jobs.remove(job);
		if (dhj == null)
			throw new IntegrityException("no such job: " + job.getId());
		for (JobProcess jp : dhj.processes)
			if (jp != null)
				migrationTargets.remove(jp);
	}

	@Override
	public synchronized JobProcess[] locateJob(Job job) throws IntegrityException, InternalException {
		DoubleHashedJob dhj = jobs.get(job);
		if (dhj == null)
			throw new IntegrityException("no such job: " + job.getId());
		return dhj.processes;
	}

	@Override
	public synchronized JobProcess locateJobProcess(Job job, int pid)
			throws IntegrityException, InternalException {
		return jobOf(new JobProcess(job, pid, null)).processes[pid];
	}

	/** the scheduler itself */
	@Override
	public Object getScheduleSnapshot() {
		return this;
	}

	/**
	 * Scheduler has no constructor without arguments, so the scheduler cannot be read back
	 * directly: it is written as its tables and rebuilt from them without a listener.
	 */
	private Object writeReplace() {
		return new Tables(peers, jobs);
	}

	private static class Tables implements Serializable {
		private static final long serialVersionUID = 1L;

		private Hashtable<String, Peer> peers;
		private Hashtable<Job, DoubleHashedJob> jobs;

		Tables(Hashtable<String, Peer> peers, Hashtable<Job, DoubleHashedJob> jobs) {
			this.peers = peers;
			this.jobs = jobs;
		}

		private Object readResolve() {
			DoubleHashingScheduler dhs = new DoubleHashingScheduler(null);
			dhs.peers = peers;
			dhs.jobs = jobs;
			return dhs;
		}
	}
}
