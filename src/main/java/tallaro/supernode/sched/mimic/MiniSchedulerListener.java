/*
 * Simulates the workers a scheduler drives: each worker GUID gets a FIFO queue of processes,
 * requested migrations are queued, and a background thread randomly carries out migrations or
 * finishes processes and reports each back to the scheduler. The thread and the callbacks that
 * touch shared state all lock on the scheduler object, so they run one at a time with the
 * scheduler's own synchronized methods. Those callbacks need setSingletonScheduler to have been
 * called first, since synchronizing on a null reference throws NullPointerException.
 */
package tallaro.supernode.sched.mimic;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import tallaro.IntegrityException;
import tallaro.InternalException;
import tallaro.Job;
import tallaro.JobProcess;
import tallaro.NotEnoughWorkersException;
import tallaro.supernode.sched.Scheduler;
import tallaro.supernode.sched.SchedulerListener;

/**
 * set up and test out basic scheduler API functionality, i.e.
 * - spawning jobs
 * - reporting completion
 * - migrating jobs
 *
 */
public class MiniSchedulerListener extends Thread implements SchedulerListener {
	final Logger log = Logger.getLogger("aeolus.pubwcl.sched.SchedulerListener");
	volatile Map<String,Queue<JobProcess>> jobqueues = new TreeMap<String,Queue<JobProcess>>();
	/**
	 * Per-peer balance: migrateProcess takes one from the source and adds one to the target, and
	 * carrying out or cancelling the migration reverses it, so a peer is back at zero once all its
	 * migrations are settled.
	 */
	volatile Map<String,Integer> netmigrate = new TreeMap<String,Integer>();
	/**
	 * Arrays use identity equality, so asking twice for the same pair gives two separate entries.
	 */
	volatile Set<String[]> pendingMigrations = new HashSet<String[]>();
	volatile Scheduler sched;

	public MiniSchedulerListener() {
		// The thread starts at construction, but its loop only idles until a scheduler is set.
		start();
	}

	@Override
	public void run() {
		try {
			while (true) {
				Thread.sleep(1100);

				log.finest("trying something");
				if(sched == null) continue;
				synchronized (sched) {
				// Draws 0 to 19: 0 to 2 (3 in 20) do nothing, 3 to 11 (9 in 20) try a migration
				// and fall through to finishing if none is possible, and 12 to 19 only finish
				// processes.
				switch ((int) (Math.random() * 20)) {
				case 0:
				case 1:
				case 2:
					log.finest("nothing happens.");
					break;
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11: {
					log.fine("attempting migration");
					String src = null, dst = null;
					for(String[] rec : pendingMigrations) {
						// Only a source holding at least two processes qualifies, because index 1
						// is moved and the head stays put to be finished next.
						if(jobqueues.get(rec[0])!=null && jobqueues.get(rec[0]).size()>1 && jobqueues.get(rec[0])!=null) {
							src = rec[0];
							dst = rec[1];
							pendingMigrations.remove(rec);
							break;
						}
					}
					if(src!=null&&dst!=null) {
						// do the migration
						JobProcess job = ((List<JobProcess>) jobqueues.get(src)).remove(1);
						job.setWorker(dst);
						jobqueues.get(dst).add(job);
						netmigrate.put(src, netmigrate.get(src)+1);
						netmigrate.put(dst, netmigrate.get(dst)-1);

						// notify scheduler
						try {
							sched.processMigrated(job, src);
						} catch (Exception e) {
							System.err.println("error calling processMigrated() on Scheduler:");
							e.printStackTrace();
						}
						log.fine("Job "+job+" migrated from "+src+" to "+dst);
						break;
					}
					// no migration possible: finish jobs instead
				}
				default:
					// finish jobs
					for(String peer : jobqueues.keySet()) {
						log.fine(peer+": "+jobqueues.get(peer).size()+" TPs in machine queue");
					}
					// Each pass continues with probability 0.8, so about four finishing attempts
					// happen per round on average. With 3 peers and r = 1, the first key sees 1==0
					// and fails, and the second sees 0==0 and is chosen.
					while(Math.random()<0.8) {
						int r = (int) (Math.random()*jobqueues.size());
						Queue<JobProcess> queue = null;
						for(String peerid : jobqueues.keySet()) {
							if(r--==0) queue = jobqueues.get(peerid);
						}
						// Null only when no peers exist, and the 0.8 draw still ends the loop
						// eventually.
						if(queue==null) {
							// case of no peers present
							log.info("NO PEERS!");
							continue;
						}
						if(queue.isEmpty()) continue;
						JobProcess job = queue.poll();
						if(job!=null) {
							try {
								sched.processFinished(job);
							} catch (Exception e) {
								System.err.println("error calling processFinished() on Scheduler:");
								e.printStackTrace();
							}
							processFinished(job);
						}
						log.fine("job terminated: "+job);
					}
				}
				}
				log.finest("going to sleep");
			}
		} catch (InterruptedException e) {
			return;
		} finally {
			log.severe("TERMINATING");
		}
	}

	public void setSingletonScheduler(Scheduler sched) {
		this.sched = sched;

	}

	public JobProcess[] locateJob(Job job) throws IntegrityException {
		return null;
	}

	public void processFinished(JobProcess job) {
		// NOP

	}

	public void processMigrated(JobProcess job, String prevWorkerGUID) {
		// NOP

	}

	public SchedulerListener getSchedulerListener() {
		return this;
	}

	public void setSchedulerListener(SchedulerListener cb) {
		// NOP

	}

	/**
	 * Each process must already name a worker that has joined; with assertions off, an unknown
	 * worker makes offer run on a null queue.
	 */
	public void startProcesses(JobProcess[] processes) {
		log.entering("MiniSchedulerListener", "startJob", processes);
		synchronized(sched) {
		for(int i = 0; i < processes.length; ++i) {
			assert processes[i].getWorker() != null: "cannot start on null machine: "+processes[i];
			assert jobqueues.get(processes[i].getWorker()) != null: processes[i].getWorker()+" doesn't have a job queue?";
			jobqueues.get(processes[i].getWorker()).offer(processes[i]);
		}
		}

	}

	/**
	 * The given process is not used: which process moves is decided later in run, when the
	 * migration is carried out.
	 */
	public void migrateProcess(String fromPeerGUID, String toPeerGUID, JobProcess process) {
		log.entering("MiniSchedulerListener", "migrateProcess");
		synchronized(sched) {
			// enqueue the actual migration
			pendingMigrations.add(new String[]{fromPeerGUID,toPeerGUID});

			// keep track of migration state
			netmigrate.put(fromPeerGUID, netmigrate.get(fromPeerGUID)-1);
			netmigrate.put(toPeerGUID, netmigrate.get(toPeerGUID)+1);
		}
	}

	public void newJob(Job job) {
		// NOP

	}

	public void workerJoined(String peerGUID) {
		log.entering("MSL","peerJoined",peerGUID);
		synchronized (sched) {
			jobqueues.put(peerGUID, new LinkedList<JobProcess>());
			netmigrate.put(peerGUID, 0);
		}
		log.exiting("MSL","peerJoined",peerGUID);
	}

	public void workerLoadChanged(String peerGUID) {
		// NOP
	}

	public void workerLeft(String peerGUID) {
		log.entering("MSL","peerLeaved",peerGUID);
		synchronized(sched) {
			// Processes still queued on the leaving worker are dropped without being reported as
			// finished.
			jobqueues.remove(peerGUID);
			log.finest("jobqueue removed");

			// remove running migrations
			for(Iterator<String[]> it = pendingMigrations.iterator(); it.hasNext(); ) {
				String[] mig = it.next();
				if(!mig[0].equals(peerGUID)&&!mig[1].equals(peerGUID))
					continue;
				it.remove();
				netmigrate.put(mig[0], netmigrate.get(mig[0])+1);
				netmigrate.put(mig[1], netmigrate.get(mig[1])-1);
			}

			// After cancelling the peer's migrations its balance should be zero; otherwise every
			// balance and pending migration is logged.
			if(netmigrate.get(peerGUID)!=0) {
				log.severe("SANITY SANITY SANITY leaving peer "+peerGUID+" has net migration "+netmigrate.get(peerGUID));
				int sum = 0;
				for(String peer : netmigrate.keySet()) {
					log.fine("SANITY "+peer+" has "+netmigrate.get(peer));
					sum += netmigrate.get(peer);
				}
				for(String[] rec : pendingMigrations) {
					log.fine("SANITY: pending migration "+rec[0]+" to "+rec[1]);
				}
			log.fine("SANITY SANITY SANITY total migration is "+sum);
			}
		}
		log.exiting("MSL", "peerLeaved");
	}

		public JobProcess getReplacementForDeadWorker(JobProcess deadJobProcess)
				throws IntegrityException, InternalException,
				NotEnoughWorkersException {
			return null;
		}

		public JobProcess locateJobProcess(Job byJob, int index)
				throws IntegrityException, InternalException {
			return null;
		}

		public void jobDied(Job job) throws IntegrityException,
				InternalException {
		}

		public void killProcess(JobProcess p) {
		}

}
