package tallaro.supernode.sched.dhht;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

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

/**
 * Distributed hashing with heterogeneous targets: every process gets a random position on the
 * [0,1) interval and belongs to the peer whose line in the {@link LowerEnvelope} is lowest there.
 * A peer's weight is its available CPU power times its CPU power. After every join, leave or load
 * change each process whose responsible peer is not the worker it runs on (or is headed to) is
 * migrated through the listener.
 */
public class DHHTScheduler extends Scheduler {

	private LowerEnvelope le;
	/** processes of every job, indexed by pid; finished ones are null */
	private Hashtable<Job, JobProcess[]> jobs;
	/**
	 * every process by its key "jobId-pid". The process tables of the peers in the envelope hold
	 * the same objects, each in the table of the peer responsible for it.
	 */
	private Hashtable<String, Process> processes = new Hashtable<String, Process>();

	public DHHTScheduler(SchedulerListener listener) {
		this(new LowerEnvelope(), new Hashtable<Job, JobProcess[]>(), listener);
	}

	/**
	 * Rebuilds a scheduler from a snapshot: the processes are taken from the process tables of
	 * the envelope's peers.
	 */
	public DHHTScheduler(LowerEnvelope le, Hashtable<Job, JobProcess[]> jobs, SchedulerListener listener) {
		super(listener);
		this.le = le;
		this.jobs = jobs;
		for (Peer peer : le.getPeers().values())
			processes.putAll(peer.getProcesses());
	}

	public void setListener(SchedulerListener listener) {
		this.listener = listener;
	}

	/**
	 * Decisions are taken in the calling thread, so there is no thread to start. A rebuilt
	 * scheduler checks that every process in the envelope belongs to a job of the job table, and
	 * it forgets the migrations its source had under way: they will not be reported to this
	 * listener, so they are asked for again when needed.
	 */
	public synchronized void initThread() throws IntegrityException {
		for (Process p : processes.values()) {
			JobProcess jp = p.getJobProcess();
			JobProcess[] procs = jobs.get(jp.getJob());
			if (procs == null || jp.getPid() >= procs.length || procs[jp.getPid()] == null)
				throw new IntegrityException("process " + key(jp) + " is not in the job table");
			p.setJobProcess(procs[jp.getPid()]);
			p.setMigrating(false);
			p.setTarget(null);
		}
	}

	public LowerEnvelope getLowerEnvelope() {
		return le;
	}

	public Hashtable<Job, JobProcess[]> getJobs() {
		return jobs;
	}

	private static String key(JobProcess p) {
		return "" + p.getJob().getId() + "-" + p.getPid();
	}

	@Override
	public synchronized void newJob(Job job, RequirementsContainer requirements)
			throws InternalException, NotEnoughWorkersException {
		// without a peer of positive weight the envelope has no entry
		if (le.getPoints().isEmpty())
			throw new NotEnoughWorkersException("no worker with computation power");
		JobProcess[] procs = new JobProcess[job.getNumberOfProcessors()];
		for (int i = 0; i < procs.length; i++) {
			Process p = new Process(new JobProcess(job, i, null));
			Peer owner = le.getPeerForHash(p.getHashPosition());
			p.getJobProcess().setWorker(owner.getGuid());
			procs[i] = p.getJobProcess();
			processes.put(key(procs[i]), p);
			owner.getProcesses().put(key(procs[i]), p);
		}
		jobs.put(job, procs);
		try {
			listener.startProcesses(procs);
		} catch (IntegrityException e) {
			removeJob(job);
			throw new InternalException("could not start the processes of job " + job.getId(), e);
		} catch (InternalException e) {
			removeJob(job);
			throw e;
		}
	}

	@Override
	public synchronized void workerJoined(String worker, StaticParameterContainer staticParams,
			DynamicParameterContainer dynamicParams) throws InternalException {
		// a worker that logs in again starts anew
		Peer old = le.getPeers().get(worker);
		if (old != null)
			le.removePeer(old);
		le.addPeer(new Peer(worker, dynamicParams.availCpuPower, staticParams.cpuPower));
		rebalance();
	}

	@Override
	public synchronized void workerLeft(String worker) throws InternalException {
		Peer peer = le.getPeers().get(worker);
		if (peer == null)
			return;
		le.removePeer(peer);
		rebalance();
	}

	@Override
	public synchronized void workerLoadChanged(String worker, DynamicParameterContainer dynamicParams)
			throws InternalException {
		Peer peer = le.getPeers().get(worker);
		if (peer == null)
			return;
		double weight = dynamicParams.availCpuPower * peer.getStaticcpuPower();
		if (weight == peer.getWeight())
			return;
		le.updatePeer(peer, weight);
		rebalance();
	}

	/**
	 * Puts every process into the table of the peer responsible for it and migrates those that
	 * neither run on that peer nor are headed to it. The migrations are asked for after the
	 * tables are complete, since a listener may report them back at once.
	 */
	private void rebalance() {
		for (Peer peer : le.getPeers().values())
			peer.getProcesses().clear();
		// with no peer of positive weight the processes wait for one
		if (le.getPoints().isEmpty())
			return;
		List<Process> moves = new ArrayList<Process>();
		for (Map.Entry<String, Process> entry : processes.entrySet()) {
			Process p = entry.getValue();
			Peer owner = le.getPeerForHash(p.getHashPosition());
			owner.getProcesses().put(entry.getKey(), p);
			if (!owner.getGuid().equals(p.getJobProcess().getWorker())
					&& !(p.isMigrating() && owner.getGuid().equals(p.getTarget())))
				moves.add(p);
		}
		for (Process p : moves)
			migrate(p, le.getPeerForHash(p.getHashPosition()).getGuid());
	}

	private void migrate(Process p, String to) {
		p.setMigrating(true);
		p.setTarget(to);
		try {
			listener.migrateProcess(p.getJobProcess().getWorker(), to, p.getJobProcess());
		} catch (MalformedURLException | IntegrityException | MigrationInProgressException | PpException e) {
			// asked for again at the next change
			System.err.println("DHHTScheduler: could not migrate " + key(p.getJobProcess()) + " to " + to
					+ ": " + e);
			p.setMigrating(false);
			p.setTarget(null);
		}
	}

	@Override
	public synchronized void processMigrated(JobProcess p, String formerWorker)
			throws IntegrityException, InternalException {
		Process proc = processes.get(key(p));
		if (proc == null)
			throw new IntegrityException("no such process: " + key(p));
		proc.getJobProcess().setWorker(p.getWorker());
		proc.setMigrating(false);
		proc.setTarget(null);
		// the responsible peer may have changed while the process was moving
		if (!le.getPoints().isEmpty()) {
			String owner = le.getPeerForHash(proc.getHashPosition()).getGuid();
			if (!owner.equals(p.getWorker()))
				migrate(proc, owner);
		}
	}

	@Override
	public synchronized void processFinished(JobProcess p) throws IntegrityException, InternalException {
		JobProcess[] procs = jobs.get(p.getJob());
		if (procs == null || processes.remove(key(p)) == null)
			throw new IntegrityException("no such process: " + key(p));
		for (Peer peer : le.getPeers().values())
			peer.getProcesses().remove(key(p));
		procs[p.getPid()] = null;
		for (JobProcess jp : procs)
			if (jp != null)
				return;
		jobs.remove(p.getJob());
	}

	@Override
	public synchronized void jobDied(Job job) throws IntegrityException, InternalException {
		if (!jobs.containsKey(job))
			throw new IntegrityException("no such job: " + job.getId());
		removeJob(job);
	}

	private void removeJob(Job job) {
		for (JobProcess jp : jobs.remove(job)) {
			if (jp == null)
				continue;
			processes.remove(key(jp));
			for (Peer peer : le.getPeers().values())
				peer.getProcesses().remove(key(jp));
		}
	}

	@Override
	public synchronized JobProcess[] locateJob(Job job) throws IntegrityException, InternalException {
		JobProcess[] procs = jobs.get(job);
		if (procs == null)
			throw new IntegrityException("no such job: " + job.getId());
		return procs;
	}

	@Override
	public synchronized JobProcess locateJobProcess(Job job, int pid)
			throws IntegrityException, InternalException {
		JobProcess[] procs = locateJob(job);
		if (pid < 0 || pid >= procs.length || procs[pid] == null)
			throw new IntegrityException("no such process: " + job.getId() + "-" + pid);
		return procs[pid];
	}

	/**
	 * A copy of the envelope (index 0) and the job table (index 1), made while the scheduler is
	 * locked: it is sent over the network after this returns.
	 */
	@Override
	public synchronized Object getScheduleSnapshot() {
		ArrayList<Object> snapshot = new ArrayList<Object>();
		snapshot.add(le);
		snapshot.add(jobs);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(snapshot);
			out.close();
			return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new RuntimeException("could not copy the schedule", e);
		}
	}
}
