/*
 * Periodically hands queued work to idle peers. The run loop calls fillMachines every FILLINTERVAL
 * ms once a listener exists. fillMachines counts the peers with no pending processes, expands
 * whole queued jobs into one process per processor until there are at least that many processes,
 * and then gives each idle peer one process, which the listener starts. Peers, pending jobs and
 * pending processes come from the superclass.
 */
package tallaro.supernode.sched.mimic;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import tallaro.Job;
import tallaro.JobProcess;
import tallaro.supernode.sched.SchedulerListener;

/**
 * Trivial Scheduler, assigning pending job processes to idle peers.
 */
public class TrivialScheduler extends GenericScheduler {

	
	static final long FILLINTERVAL = 2000;
	
	public TrivialScheduler(SchedulerListener listener) {
		super(listener);
		log.info("started scheduler, next schedule in "+FILLINTERVAL+"ms");
	}
	
	
	/**
	 * Determine pending jobs and peers, assign one job process per idle peer.
	 */
	private synchronized void fillMachines() {
		Set<Peer> machines = new HashSet<Peer>();
		for(Peer p : peers.values()) {
			if(p.pendingTPs.isEmpty()) {
				machines.add(p);
			}
		}
		log.fine("Peers available: "+machines.size());
		
		Iterator<Job> i = pendingJobs.iterator();
		// Example: with 3 idle peers, 1 queued process and a next job of 4 processors, the count
		// becomes 5 and expansion stops; 3 processes are assigned and 2 wait.
		while(pendingJobProcesses.size()<machines.size() && i.hasNext()) {
			Job job = i.next();
			i.remove();
			for(int j = 0; j<job.getNumberOfProcessors(); ++j) {
				pendingJobProcesses.add(new JobProcess(job, j, null));
			}
		}
		log.fine("pending JobProcesses available: "+pendingJobProcesses.size());
		
		Iterator<JobProcess> ip = pendingJobProcesses.iterator();
		for( Peer p : machines ) {
			if(!ip.hasNext()) {
				break;
			}
			JobProcess jp = ip.next();
			ip.remove();
			// The peer is marked busy before the start call, so it stays busy even if the start
			// fails.
			jp.setWorker(p.GUID);
			p.pendingTPs.add(jp);
			try {
				listener.startProcesses(new JobProcess[]{jp});
			} catch (Exception e) {
				System.err.println("error starting job:");
				e.printStackTrace();
			}
			log.finest("Assigning job "+jp+" to peer "+p);
		}
	}



	@Override
	public void run() {
		try {
			for(;;) {
				// Locks the same monitor as fillMachines, so a fill round never overlaps other
				// synchronized scheduler calls.
				synchronized( TrivialScheduler.this) {
					if( listener != null ) { // listener may still be unset
						fillMachines();
					}
				}
				Thread.sleep(FILLINTERVAL);
			}
		} catch (InterruptedException e1) {
			return;
		}				
	}

	
}
