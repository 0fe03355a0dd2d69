package tallaro.supernode.sched.rnd;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Enumeration;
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
import tallaro.supernode.sched.dhht.Peer;
import tallaro.supernode.sched.dhht.Process;

/**
 * Scheduler that randomizes everything.
 * 
 */
public class RandomScheduler extends Scheduler {

	/** Flag to enable/disable debugging */
	public static final boolean debug = true;
	/** All jobs being executed */
	private Hashtable<Job, JobProcess[]> jobs = new Hashtable<Job, JobProcess[]>();
	/** Known peers by GUID */
	private Hashtable<String, Peer> peers = new Hashtable<String, Peer>();

	/**
	 * Main constructor
	 * 
	 * @param listener
	 *            the listener
	 */
	public RandomScheduler(SchedulerListener listener) {
		super(listener);
	}

	/**
	 * Constructor to allow testing
	 * 
	 * @param listener
	 *            the listener to notify
	 * @param init
	 *            unused
	 */
	public RandomScheduler(SchedulerListener listener, boolean init) {
		super(listener);
	}

	/**
	 * Places every process of the job on a randomly chosen peer and starts
	 * them.
	 */
	@Override
	public void newJob(Job job, RequirementsContainer req)
			throws InternalException, NotEnoughWorkersException {
		if (peers.isEmpty())
			throw new NotEnoughWorkersException("no workers available");
		JobProcess[] procs = new JobProcess[job.getNumberOfProcessors()];
		for (int i = 0; i < job.getNumberOfProcessors(); ++i) {
			Process p = new Process(new JobProcess(job, i, ""));

			// choose peer
			Object[] peerids = peers.keySet().toArray();
			// uniform pick over known peers
			int id = (int) Math.floor(Math.random() * peerids.length);
			Peer peer = peers.get(peerids[id]);

			p.getJobProcess().setWorker(peer.getGuid());
			procs[i] = p.getJobProcess();
			// Processes are keyed "jobId-pid", so job 7, pid 2 gives "7-2". processMigrated,
			// jobDied and processFinished rebuild the same key.
			peer.getProcesses().put("" + job.getId() + "-" + p.getJobProcess().getPid(), p);
		}

		jobs.put(job, procs);
		// On a failed start the job entry and the entries placed in the peer tables are dropped,
		// and the cause is wrapped in an InternalException.
		try {
			listener.startProcesses(procs);
		} catch (Exception e) {
			System.err
					.println("RandomScheduler: could not start processes, msg: "
							+ e.getMessage());
			for (int i = 0; i < procs.length; ++i)
				peers.get(procs[i].getWorker()).getProcesses().remove("" + job.getId() + "-" + i);
			jobs.remove(job);
			throw new InternalException("error starting job", e);
		}
	}

	@Override
	public void workerJoined(String worker, StaticParameterContainer spc,
			DynamicParameterContainer dpc) throws InternalException {
		// The new peer starts with load 0 and no processes, so the following workerLoadChanged
		// returns at once. The speed in dpc is never read.
		peers.put(worker, new Peer(worker, 0, spc.cpuPower));
		workerLoadChanged(worker, dpc);
	}

	@Override
	public void workerLeft(String worker) throws InternalException {
		Peer gone = peers.remove(worker);
		Object[] peerids = peers.keySet().toArray();
		if (gone == null || peerids.length < 1)
			return;
		// its processes go to randomly chosen peers, where they are restored from their backups
		for (Map.Entry<String, Process> e : gone.getProcesses().entrySet()) {
			Peer target = peers.get(peerids[(int) Math.floor(Math.random() * peerids.length)]);
			target.getProcesses().put(e.getKey(), e.getValue());
			try {
				listener.migrateProcess(worker, target.getGuid(), e.getValue().getJobProcess());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void workerLoadChanged(String worker, DynamicParameterContainer dpc)
			throws InternalException {
		// A load change on a known peer sends one randomly chosen process to a randomly chosen
		// peer, which may be the same peer. Unknown workers and peers without processes are
		// ignored.
		Peer p = peers.get(worker);
		if (p != null) {
			// choose process to migrate
			Process proc = null;

			while (p != null && proc == null) {
				Object[] procids = p.getProcesses().entrySet().toArray();
				if (procids.length < 1)
					return;
				int i = (int) Math.floor(Math.random() * procids.length);
				proc = (Process) ((Map.Entry) procids[i]).getValue();
			}

			// choose target
			Object[] peerids = peers.keySet().toArray();
			if (peerids.length < 1)
				return;
			int id = (int) Math.floor(Math.random() * peerids.length);
			Peer target = peers.get(peerids[id]);

			// pass migration to Supernode
			try {
				// Only the request is sent here. Peer tables change when processMigrated is called
				// back. Failures are printed, and the tables stay as they were.
				listener.migrateProcess(worker, target.getGuid(), proc
						.getJobProcess());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IntegrityException e) {
				e.printStackTrace();
			} catch (MigrationInProgressException e) {
				e.printStackTrace();
			} catch (PpException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void processMigrated(JobProcess t, String orig)
			throws IntegrityException, InternalException {
		// Moves the entry from orig to t's new worker under the same key. orig and the new worker
		// must be known peers and the process must be on orig, or a NullPointerException follows.
		Process proc = peers.get(orig).getProcesses().get(
				"" + t.getJob().getId() + "-"
						+ t.getPid());
		peers.get(orig).getProcesses()
				.remove(
						""
								+ t.getJob().getId() + "-"
								+ t.getPid());
		proc.getJobProcess().setWorker(t.getWorker());
		peers.get(t.getWorker()).getProcesses().put(
				"" + t.getJob().getId() + "-" + t.getPid(), proc);
	}

	@Override
	public JobProcess[] locateJob(Job j) throws IntegrityException {
		// Returns the live array. Finished processes appear as null slots.
		JobProcess[] procs = jobs.get(j);
		if (procs == null)
			throw new IntegrityException("no such job");
		return procs;
	}

	@Override
	public JobProcess locateJobProcess(Job j, int pid)
			throws IntegrityException {
		JobProcess[] procs = jobs.get(j);
		if (procs == null)
			throw new IntegrityException("no such job");
		if (pid < 0 || pid >= procs.length || procs[pid] == null)
			throw new IntegrityException("no such process");
		return procs[pid];
	}

	@Override
	public void jobDied(Job j) throws IntegrityException, InternalException {
		JobProcess[] procs = jobs.get(j);
		if (procs == null)
			throw new IntegrityException("no such job");
		// Null slots belong to finished processes and are skipped. Each remaining worker must
		// still be a known peer.
		for (int i = 0; i < procs.length; ++i) {
			if (procs[i] != null) {
				peers.get(procs[i].getWorker()).getProcesses().remove(
						"" + j.getId() + "-" + procs[i].getPid());
			}
		}
		jobs.remove(j);
	}

	@Override
	public void processFinished(JobProcess p) throws IntegrityException,
			InternalException {
		boolean found = false;
		// Scans every peer instead of trusting p's worker, and removes the key wherever it
		// appears.
		for (Enumeration<Peer> e = peers.elements(); e.hasMoreElements();) {
			Peer peer = e.nextElement();
			Process proc = peer.getProcesses().get(
					p.getJob().getId() + "-"
							+ p.getPid());
			if (proc != null) {
				peer.getProcesses().remove(
						p.getJob().getId() + "-"
								+ p.getPid());
				found = true;
			}
		}
		// The job must still be in jobs, or procs is null and the loop throws. The matching pid
		// slot is nulled, and the job is dropped once no slot remains.
		JobProcess[] procs = jobs.get(p.getJob());
		boolean empty = true;
		for (int i = 0; i < procs.length; ++i) {
			if (procs[i] != null) {
				if (procs[i].getPid() == p.getPid())
					procs[i] = null;
				else
					empty = false;
			}
		}
		if (empty)
			jobs.remove(p.getJob());
		// The job table has already been updated when this error is raised.
		if (!found)
			throw new IntegrityException("no such process: "
					+ p.getJob().getId() + "-" + p.getPid());
	}

	/**
	 * Gets the currently scheduled job configuration. Returns the internal
	 * data structure directly and <u>not</u> a copy.
	 * 
	 * @return the internal table of jobs and their processes
	 */
	public Hashtable<Job, JobProcess[]> getJobs() {
		return jobs;
	}

	/**
	 * Gets a snapshot of the current scheduled job configuration. Currently a
	 * list containing the job table is returned.
	 * 
	 * @return the scheduled jobs, in an implementation-defined format.
	 */
	@Override
	public Object getScheduleSnapshot() {
		// The list wraps the live table, so later changes show through the snapshot.
		List<Hashtable<Job, JobProcess[]>> list = new ArrayList<Hashtable<Job, JobProcess[]>>();
		list.add(this.getJobs());
		return list;
	}

	/**
	 * Constructor to establish the given job state
	 */
	public RandomScheduler(Hashtable<Job, JobProcess[]> jobs,
			SchedulerListener listener) {
		super(listener);
		// Adopts the given table as is. peers starts empty, so the workers named in it are unknown
		// until they join.
		this.jobs = jobs;
	}

}
