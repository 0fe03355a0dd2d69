package tallaro.worker.re;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashSet;
import java.util.Iterator;

import padmig.PadMig;

import padrmi.Server;

import tallaro.IntegrityException;
import tallaro.JobProcess;
import tallaro.service.Worker2Consumer;
import tallaro.service.Worker2Supernode;

/**
 * Restores processes of this job presumed dead. A background thread drains deadProcs. Processes
 * the supernode reports as handled elsewhere wait in procsBeingRestored until deadProcessRestored
 * confirms them. All three sets are accessed only under this object's monitor.
 */
public class ProcessRestorer implements Runnable {
	
	/* pause between checks while waiting for the restorer thread */
	public static final long WAIT_THREAD_DEAD_INTERVAL = 1000l;
	/* pause between checks for restoration confirmations */
	public static final long WAIT_RESTORE_INTERVAL = 5000l;
	
	private class StartThreadAction implements PrivilegedExceptionAction<Object> {
		public Object run() throws Exception {
			thread = new Thread(ProcessRestorer.this);
			thread.start();
			
			return null;
		}
	}
	
	/**
	 * finished starts true, so waitUntilAllDeadProcessesRestored returns if nothing was ever
	 * added. stopIt is never reset, so after cancel no new thread starts.
	 */
	private volatile boolean finished = true, stopIt = false, running = false;
	private Worker2Supernode server;
	private HashSet<JobProcess> deadProcs = new HashSet<JobProcess>(),
		procsBeingRestored = new HashSet<JobProcess>(),
		completedRestorations = new HashSet<JobProcess>();
	private RuntimeEnvironment re;
	private Thread thread;
	
	public ProcessRestorer(RuntimeEnvironment re) throws MalformedURLException {		
		this.re = re;	
		
		server = (Worker2Supernode) Server.getDefaultServer().getProxyFactory().createProxy(
			new URL(System.getProperty("tallaro.supernode.url") + "/" + 
					Worker2Supernode.class.getSimpleName()), Worker2Supernode.class);
	}
	
	@Override
	public void run() {
		JobProcess p = null;
		int counter = 0;
		while (true) {
			synchronized (this) {
				/* abort restoration */
				if (stopIt) {
					running = false;
					return;
				}
					
				if (deadProcs.isEmpty() && procsBeingRestored.isEmpty()) {
					running = false;
					finished = true;
					return;
				}
				else if (!deadProcs.isEmpty()) p = deadProcs.iterator().next();
				else p = null;
			}
			
			if (p != null) {
				// Called outside the lock because it makes remote calls. addDeadProcess and
				// deadProcessRestored can run meanwhile.
				boolean handled = handleDeadProcess(p.getPid());
									
				synchronized (this) {
					deadProcs.remove(p);

					/* restoration is in progress elsewhere: wait for its confirmation */
					if (!handled) {
						/* check whether process was flagged as recently restored */
						if (completedRestorations.contains(p)) completedRestorations.remove(p);
						else procsBeingRestored.add(p);
					}
				} 
					
				// Only idle rounds count toward the one-minute limit.
				counter = 0;
			}
			
			else {
				synchronized (this) {
					/* did any processes report a successful restoration? */
					Iterator<JobProcess> completed = completedRestorations.iterator();
					while (completed.hasNext()) {
						JobProcess proc = completed.next();
					
						if (!procsBeingRestored.contains(proc)) {
							// A confirmation for a process not being awaited fails the whole job, and
							// this thread ends as it does when nothing is left to wait for.
							re.mainThread.jobDiedOnError(new IntegrityException("received unrequested process restoration " +
									"confirmation"));
							running = false;
							finished = true;
							return;
						}

						procsBeingRestored.remove(proc);
						completed.remove();
					}
					
					if (procsBeingRestored.isEmpty()) {
						running = false;
						finished = true;
						return;
					}
					
					/* if after one minute no news, we re-add all processes to the check list.
					 * errors might have occurred that lie beyond our notice
					 */
					if (counter >= 12) {
						if (re.debug)
							System.out.println("nothing happened for over 1 minute -- re-adding unrestored " +
									"processes to check list");

						deadProcs.addAll(procsBeingRestored);
						procsBeingRestored.clear();
					}	
				}
				
				/* take a break until the hoped-for per-process restore events arrive */
				try { Thread.sleep(WAIT_RESTORE_INTERVAL); }
				catch (InterruptedException e) { }
			}
				
			++counter;
		}
	}
	
	public synchronized void addDeadProcess(int pid) {
		if (re.debug)
			System.out.println("added process " + pid + " to process restore list");

		// A process already awaiting confirmation is not queued again. pid must index re.procs.
		if (!procsBeingRestored.contains(re.procs[pid])) deadProcs.add(re.procs[pid]);
		
		// run clears running in the same synchronized block in which it decides to exit. An add is
		// therefore either seen by the live thread or starts a new one.
		if (!running) {
			finished = false;
			
			/* might happen that this is called after ProcessRestorer#cancel was called */
			if (!stopIt) {
				running = true;

				try { AccessController.doPrivileged(new StartThreadAction()); }
				catch (PrivilegedActionException e) {
					Exception ie = e.getException();
					if (ie instanceof RuntimeException)
						throw (RuntimeException) ie;
					
					throw new RuntimeException("unexpected error while starting process restorer thread", ie);
				}
			}
		}
	}
	
	/**
	 * Only sets the flag. run sees it at the top of its next round, which can be a sleep or a
	 * remote call later.
	 */
	public synchronized void cancel() {
		stopIt = true;
	}
	
	public synchronized void deadProcessRestored(int pid) {
		completedRestorations.add(re.procs[pid]);
	}
	
	/**
	 * A later add may start a new thread after join returns, so finished is rechecked and the loop
	 * joins again.
	 */
	public void waitUntilAllDeadProcessesRestored() {
		while (true) {
			try { thread.join(); }
			/* try again */
			catch (InterruptedException e) { continue; }
			/* e.g. restorer thread was never started */
			catch (Exception e) { }
		
			synchronized (this) {
				if (finished) return;
			}
			
			try { Thread.sleep(WAIT_THREAD_DEAD_INTERVAL); }
			catch (InterruptedException e) { }
		}
	}
	
	public void waitUntilCancellationEffective() {
		while (true) {
			try { thread.join(); }
			/* try again */
			catch (InterruptedException e) { continue; }
			/* e.g. restorer thread was never started */
			catch (Exception e) { }
		
			synchronized (this) {
				if (!running) return;
			}
			
			try { Thread.sleep(WAIT_THREAD_DEAD_INTERVAL); }
			catch (InterruptedException e) { }
		}
	}
	
	/**
	 * Returns true when this node resolved the process (alive or rolled back). Returns false when
	 * restoration is in progress elsewhere or when the job was failed here.
	 */
	private boolean handleDeadProcess(int pid) {
		try {
			/* check whether the restoration of the pid is already in progress at another
			 * remote worker node
			 */
			if (!server.deadProcessAssumed(re.procs[pid], re.pid)) {
				if (re.debug)
					System.out.println("restoration of process " + pid + " is already in progress elsewhere");
					
				return false;	
			}
			
			try {
				re.updateGuid(re.procs[pid]);

				/* we check whether the corresponding remote node with given pid -- if any -- 
				 * is dead indeed
				 */
				re.resolveOrUpdatePeer(re.procs[pid].getWorker()).pingProcess(re.procs[pid]);

				server.deadProcessVerified(re.procs[pid], re.pid, false);
					
				if (re.debug)
					System.out.println("process " + pid + " turned out not to be dead");

				return true;
			} 

			/* looks as if the pid's worker has really died */
			catch (Exception e) {
				server.deadProcessVerified(re.procs[pid], re.pid, true);

				// Throws on failure, which reaches the outer catch and fails the job. Death has
				// already been reported as verified.
				rollBackProcess(pid);

				try {
					((Worker2Consumer) Server.getDefaultServer().getProxyFactory().createProxy(
						new URL(server.getConsumerUrl(re.procs[0].getJob().getConsumerPeer()) + "/" + 
								Worker2Consumer.class.getSimpleName()), Worker2Consumer.class)).
							processRolledBack(re.procs[0].getJob(), pid, re.superstep);
				}	
					
				/* not too grave */
				catch (Exception ie) {
					System.err.println("error informing user that process has been rolled back");
					
					if (re.debug)
						ie.printStackTrace();
				}
				
				return true;
			}
		}	
			
		catch (Exception e) {
			re.mainThread.jobDiedOnError(new Exception("error handling dead process", e));
		}
		
		return false;
	}
	
	private void rollBackProcess(int pid) throws Exception {
		try {
			File f = new File(re.mainThread.getBackupDir(), 
					re.procs[0].getJob().getId() + "-" + pid + "-" + re.superstep + ".obj");
			// Holds worker GUIDs already asked, whatever the outcome, so no peer is asked twice
			// across both search phases.
			HashSet<String> asked = new HashSet<String>();

			re.updateGuid(re.procs[pid]);

			/* ask the workers of the other processes of this job for a copy of the backup file */
			if (!f.exists()) {
				// Walks the ring after pid and stops on returning to pid, e.g. 4 processes and pid
				// 2 asks 3, 0, 1. With a single process only the dead process's own worker is
				// asked.
				int otherPid = (pid + 1) % re.procs.length;
				do {
					re.updateGuid(re.procs[otherPid]);

					if (asked.contains(re.procs[otherPid].getWorker())) {
						otherPid = (otherPid + 1) % re.procs.length;
						continue;
					}
					else asked.add(re.procs[otherPid].getWorker());

					try {
						if (re.resolveOrUpdatePeer(re.procs[otherPid].getWorker()).
							hasBackupCopy(f.getName()))
						{
							// Success is judged only by the f.exists() checks below, not by this
							// break.
							re.mainThread.fetchBackupCopy(f.getName(), server.getWorkerUrl(
								re.procs[otherPid].getWorker()));

							break;
						}
					} 
					
					catch (Exception e) {
						if (re.debug) {
							System.err.println("failed to fetch backup file for PID " + pid + " from peer at " +
								re.procs[otherPid].getWorker().toString());

							e.printStackTrace();
						}
					}
					
					otherPid = (otherPid + 1) % re.procs.length;
				} while (otherPid != pid);
			}

			if (!f.exists()) {
				/* we check for previously connected worker nodes whether they have a copy of the 
				 * current backup file
				 */
				for (String g: (server.getPreviouslyAttachedWorkers(re.procs[0].getJob()))) {
					/* skip the dead worker itself */
					if (g.equals(re.procs[pid].getWorker())) continue;

					/* have we already asked this peer? */
					else if (asked.contains(g)) continue;
					else asked.add(g);

					try {
						if (re.resolveOrUpdatePeer(g).hasBackupCopy(f.getName())) {
							re.mainThread.fetchBackupCopy(f.getName(), server.getWorkerUrl(g));
							break;
						}
					}

					catch (Exception e) {
						if (re.debug) {
							System.err.println("failed to fetch backup file for PID " + pid + " from peer at " + g);
							
							e.printStackTrace();
						}	
					}
				}
			}
			
			/* no backup file could be found */
			if (!f.exists())
				throw new RuntimeException("no backup file available for process " + pid + ", giving up");

			/* we try three times to restore the entire process on that remote worker node on which a backup
			 * copy is currently existent
			 */
			for (int tries = 1; tries < 4; tries++) {
			    try {		    	
			    	re.updateGuid(re.procs[pid]);
			    	
			    	if (re.debug)
			    		System.out.println("restoring backup of pid " + pid + " at guid " + re.procs[pid].getWorker() +
			    				" (restoration try #" + tries + ")");
			    	
			    	/* initialize corresponding remote node and move backup file */
			    	String processServerId = re.mainThread.initRemoteNodeForProcess(re.procs[pid].getWorker(), re.procs[pid],
			    		re.codebase);
			    	
			    	/* continue remote execution */
			    	PadMig.restoreAsyncExecution(f, Server.exchangeGUID(server.getWorkerUrl(re.procs[pid].getWorker()), 
			    			processServerId), new URL(re.codebase + "/"));

					break;
				} 

				catch (Exception e) {
					// If this report itself throws, the whole rollback fails.
					server.reportDeadWorker(re.procs[pid].getWorker());
				}
	
				/* give up after the third failed try */
				if (tries == 3) throw new RuntimeException("restoration of process " + pid +
						" failed for the 3rd time -- giving up");

				continue;
			}

			/* report the successful restoration to the supernode */
			server.deadProcessRestored(re.procs[pid], re.pid, re.superstep);
		}

		/* this roll back operation has completely failed */
		catch (Exception e) {
			// Every failure, including a missing backup file, is wrapped with the pid.
			throw new Exception("error rolling back process " + pid, e);
		}
	}
	
}
