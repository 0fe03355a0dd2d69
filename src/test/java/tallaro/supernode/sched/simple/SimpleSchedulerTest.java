/*
 * Checks that the simple scheduler's count of processes per worker stays right after a worker
 * leaves, after a job dies, and after a job fails to start. The tests read placements back through
 * locateJob and infer each worker's count from where the next job lands.
 */
package tallaro.supernode.sched.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import tallaro.IntegrityException;
import tallaro.InternalException;
import tallaro.Job;
import tallaro.JobProcess;
import tallaro.supernode.sched.DynamicParameterContainer;
import tallaro.supernode.sched.RequirementsContainer;
import tallaro.supernode.sched.SchedulerListener;
import tallaro.supernode.sched.StaticParameterContainer;

public class SimpleSchedulerTest {

	/**
	 * Read by the listener on each start. While it is true, startProcesses throws, so the running
	 * newJob call fails.
	 */
	private boolean failStart;

	private SimpleScheduler scheduler = new SimpleScheduler(new SchedulerListener() {
		public void startProcesses(JobProcess[] processes) throws IntegrityException {
			if (failStart) throw new IntegrityException("worker unreachable");
		}

		public void migrateProcess(String from, String to, JobProcess process) {
		}

		public void killProcess(JobProcess process) {
		}
	});

	private void join(String worker) {
		scheduler.workerJoined(worker, new StaticParameterContainer(1.0), new DynamicParameterContainer(1.0));
	}

	/** the workers of the processes of a new job */
	private List<String> place(long id, int processes) throws Exception {
		Job job = new Job(id, "u", "test", processes, "c");
		scheduler.newJob(job, new RequirementsContainer());
		List<String> workers = new ArrayList<String>();
		// The worker names follow the order of the processes that locateJob returns.
		for (JobProcess p : scheduler.locateJob(job))
			workers.add(p.getWorker());
		return workers;
	}

	/** the processes of a worker that left count on the worker that took them */
	@Test
	public void reassignedProcessesCount() throws Exception {
		join("x");
		// With x as the only worker, all three processes go to x.
		assertEquals(Arrays.asList("x", "x", "x"), place(1, 3));
		join("y");
		// The three processes of x move to y, the only other worker, so y now counts 3. z joins
		// with 0, so both processes of job 2 go to z; the assertion holds only if y's count
		// includes the moved processes.
		scheduler.workerLeft("x");
		join("z");
		assertEquals(Arrays.asList("z", "z"), place(2, 2));
	}

	/** a job that died while running, or failed to start, leaves no load on its worker */
	@Test
	public void deadOrUnstartedJobLeavesNoLoad() throws Exception {
		join("x");
		place(1, 3);
		// A new Job object with the same values as job 1, the job placed above.
		scheduler.jobDied(new Job(1, "u", "test", 3, "c"));
		// From here until failStart is reset, job 2's start throws.
		failStart = true;
		try {
			place(2, 3);
			fail("job started");
		} catch (InternalException e) {
		}
		failStart = false;
		join("y");
		List<String> workers = place(3, 2);
		// Had the dead job 1 or the failed job 2 kept any count on x, both processes of job 3
		// would land on the empty y. One process on each worker shows that x and y are level.
		assertTrue(workers.toString(), workers.contains("x") && workers.contains("y"));
	}
}
