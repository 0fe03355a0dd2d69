/*
 * Checks how a random scheduler acts when a job cannot be placed and when its listener fails to
 * start every process. The listener always throws from startProcesses and records each process it
 * is asked to migrate. The second test then changes the worker's load to see whether anything of
 * the failed job is left to move.
 */
package tallaro.supernode.sched.rnd;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import tallaro.IntegrityException;
import tallaro.InternalException;
import tallaro.Job;
import tallaro.JobProcess;
import tallaro.NotEnoughWorkersException;
import tallaro.supernode.sched.DynamicParameterContainer;
import tallaro.supernode.sched.RequirementsContainer;
import tallaro.supernode.sched.SchedulerListener;
import tallaro.supernode.sched.StaticParameterContainer;

public class RandomSchedulerTest {

	/**
	 * Processes handed to migrateProcess. The second test expects this list to stay empty.
	 */
	private List<JobProcess> migrated = new ArrayList<JobProcess>();

	/** a listener that cannot start any process */
	private RandomScheduler scheduler = new RandomScheduler(new SchedulerListener() {
		public void startProcesses(JobProcess[] processes) throws IntegrityException {
			// Every start fails, so no job of this scheduler can ever run. A job can still be
			// refused earlier, when there is no worker to place it on.
			throw new IntegrityException("worker unreachable");
		}

		public void migrateProcess(String from, String to, JobProcess process) {
			migrated.add(process);
		}

		public void killProcess(JobProcess process) {
		}
	});

	/**
	 * A job of two processes, going by how SimpleSchedulerTest's place helper builds its Job.
	 */
	private Job job = new Job(1, "u", "test", 2, "c");

	@Test(expected = NotEnoughWorkersException.class)
	public void jobWithoutWorkersIsRefused() throws Exception {
		// No worker has joined yet, so the scheduler has nowhere to place the processes.
		scheduler.newJob(job, new RequirementsContainer());
	}

	/** the failure reaches the caller, and the worker keeps no process to migrate on a load change */
	@Test
	public void failedStartIsReportedAndForgotten() throws Exception {
		scheduler.workerJoined("a", new StaticParameterContainer(1.0), new DynamicParameterContainer(1.0));
		try {
			// The listener's IntegrityException must reach this caller as an InternalException, or
			// the test fails through fail().
			scheduler.newJob(job, new RequirementsContainer());
			fail("job started");
		} catch (InternalException e) {
		}
		// A drop from 1.0 to 0.5 is a load change for worker a. Any process the scheduler still
		// held there would show up in migrated.
		scheduler.workerLoadChanged("a", new DynamicParameterContainer(0.5));
		assertTrue(migrated.toString(), migrated.isEmpty());
	}
}
