package tallaro.supernode.sched.mimic;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import tallaro.IntegrityException;
import tallaro.InternalException;
import tallaro.Job;
import tallaro.JobProcess;
import tallaro.supernode.sched.DynamicParameterContainer;
import tallaro.supernode.sched.RequirementsContainer;
import tallaro.supernode.sched.Scheduler;
import tallaro.supernode.sched.SchedulerListener;
import tallaro.supernode.sched.StaticParameterContainer;

/**
 * convenience base class that takes care of the irritating peer registration
 * parts.
 * 
 */
public abstract class GenericScheduler extends Scheduler implements Runnable {
	static final Logger log = Logger.getLogger("aeolus.pubwcl.sched."
			+ GenericScheduler.class.getSimpleName());
	static final Preferences PREFS = Preferences
			.userNodeForPackage(GenericScheduler.class);

	/**
	 * scheduling interval.
	 */
	static final long FILLINTERVAL = PREFS.getLong("FillInterval", 2000);

	/**
	 * all known peers, indexed by pid.
	 */
	TreeMap<String, Peer> peers = new TreeMap<String, Peer>();

	/**
	 * all jobs that have been submitted, but from whose TPs not a single one is
	 * yet running
	 */
	Collection<Job> pendingJobs = new HashSet<Job>();

	/**
	 * TPs from Jobs that we have selected to run, but not yet told worker nodes
	 * to launch.
	 */
	Collection<JobProcess> pendingJobProcesses = new HashSet<JobProcess>();

	/**
	 * create a new scheduler, using l as listener.
	 * 
	 * @param l
	 */
	public GenericScheduler(SchedulerListener l) {
		super(l);
		log.config("starting scheduler, next schedule in " + FILLINTERVAL
				+ "ms");
		// run() may start before a subclass constructor has finished, so subclass fields can still
		// hold defaults when it first runs. It does not keep the JVM alive by itself.
		Thread scheduling = new Thread(this);
		scheduling.setDaemon(true);
		scheduling.start();
	}

	public void setSchedulerListener(SchedulerListener l) {
		listener = l;
	}

	public SchedulerListener getSchedulerListener() {
		return listener;
	}

	
	/**
	 * Register a new peer.
	 * 
	 * @param dynamiccontainer
	 *            peer's current dynamic parameters
	 */
	@Override
	public synchronized void workerJoined(String pid, StaticParameterContainer staticcontainer, DynamicParameterContainer dynamiccontainer) {
		log.entering("GS", "peerJoined", pid);

		// Assertions are checked only when the JVM runs with -ea.
		assert !peers.containsKey(pid) : "Peer " + pid + " had joined already";

		assert dynamiccontainer.availCpuPower >= 0 : "Peer " + pid
				+ " claims to have negative speed "
				+ dynamiccontainer.availCpuPower;

		Peer p = new Peer(pid, staticcontainer);
		peers.put(pid, p);
		p.setSpeed(dynamiccontainer);
		log.info("Peer joined:" + pid);
	}

	/**
	 * Reports a change to a peer's load.
	 */
	@Override
	public synchronized void workerLoadChanged(String pid,
			DynamicParameterContainer dynamiccontainer) {
		log.info("peerload on " + pid + " now " + dynamiccontainer.availCpuPower);
		assert peers.containsKey(pid) : "Cannot change load of not-present peer "
				+ pid;
		assert dynamiccontainer.availCpuPower >= 0 : "Peer " + pid
				+ " claims to have negative speed " + dynamiccontainer.availCpuPower;
		// With pid present, as asserted, ceilingKey returns pid itself.
		peers.get(peers.ceilingKey(pid)).setSpeed(dynamiccontainer);
	}

	/**
	 * adjusts network size; leaving peers do *not* report back what jobs they
	 * were running, their processes are re-queued as pending.
	 */
	@Override
	public synchronized void workerLeft(String pid) {
		log.info("peer " + pid + " leaving");
		assert peers.containsKey(pid) : "Peer " + pid
				+ " leaves without joining";
		Peer leaver = peers.get(peers.ceilingKey(pid));
		// A leaving peer does not report its processes, so each one loses its worker and goes back
		// to pendingJobProcesses to be placed again.
		for (JobProcess tp : leaver.pendingTPs) {
			tp.setWorker(null);
			pendingJobProcesses.add(tp);
			log.fine("re-queueing tp " + tp);
		}
		// Removing through the values view drops the leaver's entry without looking up its key
		// again.
		peers.values().remove(leaver);
	}

	/**
	 * add a new job to the backlog.
	 */
	@Override
	public synchronized void newJob(Job j,
			RequirementsContainer req) {
		log.info("adding Job " + j);
		assert !pendingJobs.contains(j) : 
				"trying to add a job that's already there: " + j;
		pendingJobs.add(j);
	}

	/**
	 * Queries for a job or jobprocess. null for 'pending', the usual empty set
	 * if there's no job.
	 */
	@Override
	public synchronized JobProcess[] locateJob(Job j) {
		// null means the whole job is still waiting. Otherwise the result holds its pending and
		// running processes, and is empty if none are known.
		if (pendingJobs.contains(j)) {
			return null;
		}
		Set<JobProcess> ret = new HashSet<JobProcess>();
		for (JobProcess tp : pendingJobProcesses) {
			if (tp.getJob().equals(j)) {
				ret.add(tp);
			}
		}
		for (Peer p : peers.values()) {
			for (JobProcess tp : p.pendingTPs) {
				if (tp.getJob().equals(j)) {
					ret.add(tp);
				}
			}
		}
		return ret.toArray(new JobProcess[0]);
	}

	/**
	 * adjusts and sanity-checks the independent jobpackets list
	 */
	@Override
	public synchronized void processMigrated(JobProcess tp, String formerpid) {
		log.info("migrated process " + tp);
		assert !pendingJobs.contains(tp) : "Process " + tp
				+ " migrated, but it's pending, not running";

		assert peers.containsKey(formerpid) : "Coming from " + formerpid
				+ " and that's not there.";
		Peer former = peers.get(peers.ceilingKey(formerpid));

		assert former.pendingTPs.contains(tp) : "Process " + tp
				+ " is migrating away from " + formerpid
				+ " but it was not running there";

		assert peers.containsKey(tp.getWorker()) : "Process " + tp
				+ " is migrating onto " + tp.getWorker()
				+ " but that's not a known peer";
		// tp.getWorker() must already name the destination peer when this is called.
		peers.get(peers.ceilingKey(tp.getWorker())).pendingTPs.add(tp);
		former.pendingTPs.remove(tp);
	}

	/**
	 * checks and registers a process' termination.
	 */
	@Override
	public synchronized void processFinished(JobProcess tp) {
		log.info("process finished: " + tp);
		assert !pendingJobProcesses.contains(tp) : "Process " + tp
				+ " finished, but it's pending, not running";

		assert peers.containsKey(tp.getWorker()) : "Unknown peer " + tp.getWorker()
				+ " that TP " + tp + " is terminating on";

		Peer mich = peers.get(peers.ceilingKey(tp.getWorker()));

		assert mich.pendingTPs.contains(tp) : "Process " + tp
				+ " finished on a worker it's not running on";

		// After removal the process is in none of this scheduler's collections, so locateJob no
		// longer reports it.
		mich.pendingTPs.remove(tp);
	}

	/**
	 * does nothing.
	 */
	@Override
	public void jobDied(Job j) throws IntegrityException, InternalException {
	}

	/**
	 * not implemented; always returns null.
	 */
	@Override
	public JobProcess locateJobProcess(Job j, int pid)
			throws IntegrityException, InternalException {
		return null;
	}
}
