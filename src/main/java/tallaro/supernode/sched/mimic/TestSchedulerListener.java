package tallaro.supernode.sched.mimic;

import tallaro.IntegrityException;
import tallaro.InternalException;
import tallaro.Job;
import tallaro.JobProcess;
import tallaro.NotEnoughWorkersException;
import tallaro.supernode.sched.DynamicParameterContainer;
import tallaro.supernode.sched.Scheduler;
import tallaro.supernode.sched.SchedulerListener;
import tallaro.supernode.sched.StaticParameterContainer;

/**
 * A SchedulerListener implementation that does almost nothing but is generally
 * convenient for testing and example.
 * 
 */
class TestSchedulerListener implements SchedulerListener {

	/**
	 * Must be set with setSingletonScheduler before startProcesses or migrateProcess runs, because
	 * both call back into it.
	 */
	private Scheduler scheduler;

	private JobProcess[] procs = new JobProcess[] {};

	/**
	 * Inits the scheduler with an example
	 */
	public static void main(String[] args) throws InternalException, NotEnoughWorkersException {
		// Four workers with a static parameter of 2, then nine two-process jobs in batches of 2, 3
		// and 4, with 5 s sleeps between them. Interrupted sleeps are ignored.
		TestSchedulerListener sl = new TestSchedulerListener();
		Scheduler sched = new LoadBalancingScheduler(sl);
		sl.setSingletonScheduler(sched);
		// join four workers
		sched.workerJoined("Peer01", new StaticParameterContainer(2),
				new DynamicParameterContainer(1.0));
		sched.workerJoined("Peer02", new StaticParameterContainer(2),
				new DynamicParameterContainer(1.0));
		sched.workerJoined("Peer03", new StaticParameterContainer(2),
				new DynamicParameterContainer(1.0));
		sched.workerJoined("Peer04", new StaticParameterContainer(2),
				new DynamicParameterContainer(1.0));

		// create nine jobs with two processes each
		Job job1 = new Job(1,"fdi","bla01",2,null);
		Job job2 = new Job(2,"fdi","bla02",2,null);
		Job job3 = new Job(3,"fdi","bla03",2,null);
		Job job4 = new Job(4,"fdi","bla04",2,null);
		Job job5 = new Job(5,"fdi","bla05",2,null);
		Job job6 = new Job(6,"fdi","bla06",2,null);
		Job job7 = new Job(7,"fdi","bla07",2,null);
		Job job8 = new Job(8,"fdi","bla08",2,null);
		Job job9 = new Job(9,"fdi","bla09",2,null);
		


		// start the jobs in batches
		sched.newJob(job1, null);
		sched.newJob(job2, null);
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
		}
		sched.newJob(job3, null);
		sched.newJob(job4, null);
		sched.newJob(job5, null);
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
		}
		sched.newJob(job6, null);
		sched.newJob(job7, null);
		sched.newJob(job8, null);
		sched.newJob(job9, null);
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
		}
	}

	public void setSingletonScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	/** empty implementation of kill */
	public void killProcess(JobProcess p) {
	}

	/**
	 * Records the new processes, then finishes each one at once through the scheduler. No real
	 * work is done.
	 */
	public void startProcesses(JobProcess[] processes)
			throws IntegrityException {
		// create new arrays of job processes
		JobProcess[] new_procs = new JobProcess[procs.length
				+ processes.length];
		System.out.println("TestSchedulerListener - startJob called");
		System.arraycopy(procs, 0, new_procs, 0, procs.length);
		System.arraycopy(processes, 0, new_procs, procs.length,
				processes.length);
		procs = new_procs;
		// let job run
		for (int i = 0; i < processes.length; ++i) 
			try {
				// immediate termination of every job process, no computation
				// long... ;-)
				scheduler.processFinished(processes[i]);
			} catch (InternalException e) {
				throw new IntegrityException(e);
			}
		// Reached only when every finish succeeded. After an IntegrityException, the new processes
		// stay recorded in procs.
		procs = new JobProcess[]{};
	}

	public void migrateProcess(String from, String to, JobProcess job)
			throws IntegrityException {
		JobProcess migrated_process = null;
		System.out.println("TestSchedulerListener - migrateProcess called");
		int i;
		// The given process, or with none given the first recorded process on from, is moved to to
		// and passed to processMigrated.
		for (i = 0; i < procs.length; ++i) {
			if (migrated_process == null && procs[i].getWorker().equals(from)
					&& (job == null || procs[i].equals(job))) {
				procs[i].setWorker(to);
				migrated_process = procs[i];
			}
		}
		// Nothing is recorded on from, so the scheduler is not called back.
		if (migrated_process == null) {
			// there is no process to migrate
			System.out.println("  no process on source " + from);
			System.out.println("  hence no migration");
		} else {
			System.out.println("   migration of process "
					+ migrated_process.getPid() + " from " + from + " to " + to);
			// call processMigrated
			System.out.println("   calling processMigrated ");
			try {
				scheduler.processMigrated(migrated_process, from);
			} catch (InternalException e) {
				throw new IntegrityException(e);
			}
			System.out.println("  called processMigrated");
		}
	}

}
