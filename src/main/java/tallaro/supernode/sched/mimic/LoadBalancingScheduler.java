package tallaro.supernode.sched.mimic;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import tallaro.Job;
import tallaro.JobProcess;
import tallaro.supernode.sched.DynamicParameterContainer;
import tallaro.supernode.sched.RequirementsContainer;
import tallaro.supernode.sched.SchedulerListener;
import tallaro.supernode.sched.StaticParameterContainer;

/**
 * maximize throughput.  keep the grid coherently busy.
 *
 * every FILLINTERVAL:
 * - sanity-check that the net #tps about to migrate is zero
 * - estimate the remaining work on each machine
 * - create the TPs of incoming jobs; the 1st tp of each job is urgent
 * - run each urgent tp on the least loaded machine that is fast enough
 * - fill machines below the desired load with pending tps
 * - schedule migrations from the most loaded to the least loaded machines
 */
public class LoadBalancingScheduler extends GenericScheduler {

	// table of config parameters.
	static final long DEFAULTJOBLENGTH = PREFS.getLong("DefaultJobLength",5000);
	static final long DESIREDLOAD = PREFS.getLong("DesiredLoad",4L*FILLINTERVAL);
	static final int MINJOBSONMACHINE = PREFS.getInt("MinJobsOnMachine",2);
	static final double TOOSLOWCUTOFF = PREFS.getDouble("TooSlowCutoff",0.4);

	static {

		GenericScheduler.log.config("Assuming length "+DEFAULTJOBLENGTH+"ms for unknown jobs");
		GenericScheduler.log.config("Greedily filling machines to be busy for at least "+DESIREDLOAD+"ms");
		GenericScheduler.log.config("Greedily filling underloaded machines to have at least "+MINJOBSONMACHINE+" jobs");
		GenericScheduler.log.config("Not trial-running TPs with speed less than "+TOOSLOWCUTOFF);

	}

	// bookkeeping variables.  the moment in time up to which the work spent
	// on the processes of each machine has been accounted for.
	Map<Peer,/*millis*/Long> lastEventOnMachine = new HashMap<Peer,Long>();
	// migration bookkeeping data
	Map<Peer,Integer> netMigration = new HashMap<Peer,Integer>();
	// migrations suggested to the listener but not yet carried out
	Collection<Migration> pendingMigrations = new ArrayList<Migration>();

	// which of our pending TPs has completed what amount of workload so far
	Map<JobProcess,/*millis*/Double> workSpent = new HashMap<JobProcess,Double>();

	// estimated lengths of jobs
	Map<Job,/*millis*/Double> estimatedRuntime = new HashMap<Job,Double>();
	Map<Job,Integer> completedTPs = new HashMap<Job,Integer>();

	// the TPs that have never been run
	Set<JobProcess> urgentTPs = new HashSet<JobProcess>();

	long now;

	public LoadBalancingScheduler(SchedulerListener cb) {
		super(cb);
		pendingJobProcesses = new ArrayDeque<JobProcess>();
	}

	@Override
	public synchronized void processFinished(JobProcess p) {
		now = System.currentTimeMillis();
		// ceilingKey returns the smallest key not below the worker id, which is the worker's own
		// entry while it is present.
		Peer w = peers.get(peers.ceilingKey(p.getWorker()));
		Job j = p.getJob();
		// Work is credited up to now first, so this TP's sample includes the time since the last
		// event.
		estimateLengths(w);
		double newestEst = estimatedRuntime.get(j);
		// This is a running mean: (measured work + n times the old estimate) / (n+1). With an old
		// estimate of 5000, n=1 and 7000 measured, the new estimate is (7000+5000)/2 = 6000.
		double samplePoint = 1.0*workSpent.get(p) + completedTPs.get(j)*newestEst;
		newestEst = samplePoint / (1+completedTPs.get(j));
		estimatedRuntime.put(j, newestEst);

		// The count is raised after averaging, so n is always the number of samples already folded
		// in.
		completedTPs.put(j, completedTPs.get(j)+1);

		lastEventOnMachine.put(w, now);
		// This runs after the estimate, so the finished TP's workSpent is read first.
		super.processFinished(p);
		log.fine("job "+j+" partially complete: "+completedTPs.get(j)+" of "+j.getNumberOfProcessors());
		log.info("new runtime estimate for processes of "+j+": "+String.format("%8.3f",newestEst));
	}

	@Override
	public synchronized void processMigrated(JobProcess p, String prevWorker) {
		now = System.currentTimeMillis();
		Peer w_old = peers.get(peers.ceilingKey(prevWorker));
		Peer w_new = peers.get(peers.ceilingKey(p.getWorker()));
		// Both machines are credited up to now before the TP changes machine, because work is
		// split by each machine's TP count.
		estimateLengths(w_new);
		estimateLengths(w_old);
		super.processMigrated(p, prevWorker);
		// This undoes the reservation made when the migration was suggested, so the sum over all
		// peers stays zero.
		netMigration.put(w_old, netMigration.get(w_old)+1);
		netMigration.put(w_new, netMigration.get(w_new)-1);
		// Migration equality compares the two Peer objects, so one matching suggestion is removed.
		pendingMigrations.remove(new Migration(w_old,w_new));
	}

	@Override
	public synchronized void workerLoadChanged(String worker, DynamicParameterContainer dynPars) {
		// Elapsed work is credited at the old parameters before super receives the new ones.
		estimateLengths(peers.get(peers.ceilingKey(worker)));
		super.workerLoadChanged(worker, dynPars);
	}

	@Override
	public synchronized void workerJoined(String worker, StaticParameterContainer staPars, DynamicParameterContainer dynPars) {
		super.workerJoined(worker, staPars, dynPars);
		Peer w = peers.get(peers.ceilingKey(worker));
		// Every peer needs entries in lastEventOnMachine and netMigration, because estimateLoads
		// and estimateLengths unbox them without null checks.
		lastEventOnMachine.put(w, System.currentTimeMillis());
		netMigration.put(w,0);
	}

	@Override
	public synchronized void workerLeft(String worker) {
		Peer w = peers.get(peers.ceilingKey(worker));
		estimateLengths(w);
		for(JobProcess p : w.pendingTPs) {
			// reset urgent list
			if(completedTPs.get(p.getJob()) == 0) urgentTPs.add(p);
		}
		super.workerLeft(worker);
		// Suggestions whose end has left are dropped and their netMigration counts refunded.
		fixMigrations();
	}

	@Override
	public synchronized void newJob(Job job, RequirementsContainer reqs) {
		super.newJob(job, reqs);
		// The seed for the running mean is DEFAULTJOBLENGTH with 0 samples.
		estimatedRuntime.put(job, 1.0*DEFAULTJOBLENGTH);
		completedTPs.put(job, 0);
	}

	public void run() {
		try {
		while (true) {
			Thread.sleep(FILLINTERVAL);
			synchronized (this) {
				int net = 0;
				for(Peer p : netMigration.keySet()) net += netMigration.get(p);
				// A nonzero sum means the migration counts disagree, and the process stops.
				if(net!=0) System.exit(666);
				assert net==0 : "SANITY SANITY SANITY Total migration "+net+"!=0";
				// With no peers, the later steps would index an empty array.
				if(peers.size()==0) {
					log.warning("NO PEERS");
					continue;
				}
				if(pendingJobProcesses.size()>0) log.finer("still pending: "+pendingJobProcesses.size()+" TPs");
				now = System.currentTimeMillis();

				// estimate the remaining busy time of each machine
				Map<Peer,Integer> load = new HashMap<Peer,Integer>();
				estimateLoads(load);

				// create the TPs of the pending jobs
				for(Job j : pendingJobs) {
					log.fine("creating "+j.getNumberOfProcessors()+" TPs for "+j);
					for(int i=0;i<j.getNumberOfProcessors();++i) {
						JobProcess p = new JobProcess(j,i,null);
						// Only index 0 is urgent; it runs first to measure the job.
						if(0==i) urgentTPs.add(p);
						pendingJobProcesses.add(p);
					}
				}
				pendingJobs.clear();

				// start the urgent TPs first, on the least loaded machines
				SortedSet<Peer> targets;
				// The order is load ascending, then faster first, then GUID, so distinct peers
				// never compare equal and none is dropped. The comparator reads load, so targets
				// is rebuilt whenever load changes.
				targets = new TreeSet<Peer>(new Comparator<Peer>() {
					public int compare(Peer a, Peer b) {
						if(load.get(a) < load.get(b)) return -1;
						if(load.get(a) > load.get(b)) return +1;
						if(a.getSpeed()<b.getSpeed()) return +1;
						if(a.getSpeed()>b.getSpeed()) return -1;
						return a.compareTo(b);
					}
				});
				targets.addAll(peers.values());
				// Only urgent TPs that are still waiting are kept.
				urgentTPs.retainAll(pendingJobProcesses);
				Iterator<Peer> it=targets.iterator();
				Iterator<JobProcess> itu=urgentTPs.iterator();
				for(;it.hasNext() && itu.hasNext();) {
					Peer t = it.next();
					// A peer is skipped if its speed per TP, counting the new one, is under
					// TOOSLOWCUTOFF. For example, speed 1.0 with 2 TPs gives 0.33. No urgent TP is
					// consumed by the skip.
					if(t.getSpeed()/(1.0+t.pendingTPs.size()) < TOOSLOWCUTOFF) {
						continue;
					}
					JobProcess j = itu.next();
					itu.remove();
					j.setWorker(t.GUID);
					t.pendingTPs.add(j);
					// Each started TP needs a workSpent entry, since the estimators unbox it.
					workSpent.put(j,0.0);
					pendingJobProcesses.remove(j);
					log.fine("starting tp to (re-)measure " + j);
					try {
						listener.startProcesses(new JobProcess[]{j});
					} catch (Exception e) {
						System.err.println("error calling startJob() on listener:");
						e.printStackTrace();
					}
				}

				// assign jobs to avoid idling
				estimateLoads(load);
				targets.clear();
				targets.addAll(peers.values());
				// The queue is built from a SortedSet, so it keeps the load comparator. A peer is
				// polled, its load updated, then re-added, so it is ordered by its new load.
				PriorityQueue<Peer> idlers = new PriorityQueue<Peer>(targets);
				List<JobProcess> worklist = new ArrayList<JobProcess>(pendingJobProcesses);
				// Filling continues while the least loaded peer is at or below DESIREDLOAD or
				// holds fewer than MINJOBSONMACHINE TPs, and stops once no TP is left.
				while(load.get(idlers.peek()) <= DESIREDLOAD
					|| idlers.peek().pendingTPs.size()<MINJOBSONMACHINE) {
					if(worklist.size()==0)
						break;
					Peer t = idlers.poll();
					idlers.remove(t);
					JobProcess p = worklist.remove(0);
					p.setWorker(t.GUID);
					t.pendingTPs.add(p);
					workSpent.put(p,0.0);
					pendingJobProcesses.remove(p);
					log.info("starting "+p);
					try {
						listener.startProcesses(new JobProcess[]{p});
					} catch (Exception e) {
						System.err.println("error calling startJob() on listener:");
						e.printStackTrace();
					}
					// The new TP's time at this peer's speed is added. For example, 5000 at speed
					// 2.0 adds 2500ms.
					load.put(t, load.get(t)+ (int) (estimatedRuntime.get(p.getJob()) / t.getSpeed()));
					idlers.add(t);
				}

				// sort/normalize loads, and schedule migrations
				estimateLoads(load);
				targets.clear();
				targets.addAll(peers.values());
				// The array is ascending by load: index 0 is the least loaded peer and the last
				// index the most.
				Peer[] sorted = targets.toArray(new Peer[0]);
				int max = sorted.length-1, min = 0;
				// This is the midpoint of the extremes, not the mean. For example, 1000 and 9000
				// give 5000.
				double avg = 0.5*(load.get(sorted[max]) + load.get(sorted[min]));
				log.fine("load-balancing: min is "+load.get(sorted[min]) + ";"
						 + " max is "+load.get(sorted[max])
						 );
				while(max>min) {
					// max skips peers at or below avg, and peers left with no TP once their
					// outgoing reservations are counted.
					for( ; (load.get(sorted[max])<=avg
							|| netMigration.get(sorted[max])+sorted[max].pendingTPs.size()<=0)
							&& max>min; --max) ;
					for( ; load.get(sorted[min])>=avg && max>min; ++min) ;
					// A migration is suggested only if the gap exceeds one default job's time on
					// the target. For example, 5000 at speed 2.0 gives 2500ms.
					if(load.get(sorted[max])-load.get(sorted[min]) > DEFAULTJOBLENGTH / sorted[min].getSpeed()) {
						log.fine("suggesting migration from "+sorted[max].GUID+" to "+sorted[min].GUID);
						// The move is reserved immediately, so the recomputed loads already count
						// it before the listener acts.
						netMigration.put(sorted[max], netMigration.get(sorted[max])-1);
						netMigration.put(sorted[min], netMigration.get(sorted[min])+1);
						pendingMigrations.add(new Migration(sorted[max], sorted[min]));
						log.finest("telling listener:");
						try {
						listener.migrateProcess(sorted[max].GUID, sorted[min].GUID, null);
						} catch (Exception e) {
							System.err.println("error calling migrateProcess() on listener:");
							e.printStackTrace();
						}
						log.finest("...done");
						estimateLoads(load);
					} else {
						++min;
					}
				}
			}
		}
		} catch (InterruptedException e) {
			return;
		}
	}

	/**
	 * simulate the runtime of each TP in each worker's pendingTP list.
	 * assume they are run maxmin-fair, i.e. in parallel on the worker.
	 * this assumption is somewhat deceiving, because in reality,
	 * the last TP will still be performed at full speed but pull in the
	 * finish time by a factor of the number of TPs.
	 * @param m_load
	 */
	void estimateLoads(Map<Peer,Integer> m_load) {
		m_load.clear();
		double lightestLoad = 0, heaviestLoad = 0;
		for(Peer w : peers.values()) {
			// sum across jobprocesses
			double pendingWork = 0;
			for(JobProcess p : w.pendingTPs) {
				// sum with flooring
				pendingWork += Math.max(0, estimatedRuntime.get(p.getJob()) - workSpent.get(p));
			}
			// deplete it all
			pendingWork -= w.getSpeed()*(now - lastEventOnMachine.get(w));
			// Each net incoming migration counts as one default-length job; each outgoing one
			// subtracts one.
			pendingWork += netMigration.get(w)*DEFAULTJOBLENGTH;
			pendingWork = (pendingWork < 0 ? 0 : pendingWork);
			// spread it across the cpu power
			int load = (int) Math.ceil(pendingWork / w.getSpeed());
			m_load.put(w, load);
			lightestLoad = (load < lightestLoad ? load : lightestLoad);
			heaviestLoad = (load > heaviestLoad ? load : heaviestLoad);
		}
	}

	void estimateLengths(Peer w) {
		now = System.currentTimeMillis();
		double howmuch = w.getSpeed();
		long sincewhen = lastEventOnMachine.get(w);
		int dispersion = w.pendingTPs.size();
		for(JobProcess p : w.pendingTPs) {
			// Elapsed work is split evenly over the TPs. For example, speed 2.0 for 3000ms with 3
			// TPs gives 2000 each. With no TPs the loop is empty and nothing is divided by zero.
			workSpent.put(p, workSpent.get(p) + howmuch* (now - sincewhen)/dispersion);
		}
		// Moving the mark forward keeps the same interval from being credited twice.
		lastEventOnMachine.put(w, now);
	}
	void fixMigrations() {
		for(Iterator<Migration> it = pendingMigrations.iterator(); it.hasNext(); ) {
			Migration m = it.next();
			if(peers.containsKey(m.src.GUID) && peers.containsKey(m.dst.GUID)) {
				// both ends are still present
			} else {
				it.remove();
				netMigration.put(m.src, netMigration.get(m.src)+1);
				netMigration.put(m.dst, netMigration.get(m.dst)-1);
			}
		}
	}
}
