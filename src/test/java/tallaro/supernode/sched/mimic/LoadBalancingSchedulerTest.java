package tallaro.supernode.sched.mimic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import tallaro.Job;
import tallaro.JobProcess;
import tallaro.supernode.sched.DynamicParameterContainer;
import tallaro.supernode.sched.SchedulerListener;
import tallaro.supernode.sched.StaticParameterContainer;

public class LoadBalancingSchedulerTest {

	/** the started processes and the suggested migrations ("from>to") */
	private List<JobProcess> started = new ArrayList<JobProcess>();
	private List<String> migrations = new ArrayList<String>();

	private LoadBalancingScheduler scheduler = new LoadBalancingScheduler(new SchedulerListener() {
		public void startProcesses(JobProcess[] processes) {
			started.addAll(Arrays.asList(processes));
		}

		public void migrateProcess(String from, String to, JobProcess process) {
			migrations.add(from + ">" + to);
		}

		public void killProcess(JobProcess process) {
		}
	});

	private void join(String worker, double availability) {
		scheduler.workerJoined(worker, new StaticParameterContainer(1.0), new DynamicParameterContainer(availability));
	}

	/** waits for the scheduling passes until the list holds an element */
	private void await(List<?> list) throws InterruptedException {
		for (int i = 0; i < 100 && list.isEmpty(); i++)
			Thread.sleep(100);
		synchronized (scheduler) {
			assertFalse(list.isEmpty());
		}
	}

	/** both processes start on the only peer; when a second one joins, one moves there */
	@Test
	public void carriedOutMigrationLeavesNoReservation() throws Exception {
		join("a", 0.5);
		scheduler.newJob(new Job(1, "u", "test", 2, "c"), null);
		await(started);
		join("b", 0.5);
		await(migrations);
		synchronized (scheduler) {
			assertEquals(Arrays.asList("a>b"), migrations);
			JobProcess p = started.get(0);
			p.setWorker("b");
			scheduler.processMigrated(p, "a");
			assertEquals(0, (int) scheduler.netMigration.get(scheduler.peers.get("a")));
			assertEquals(0, (int) scheduler.netMigration.get(scheduler.peers.get("b")));
		}
	}

	/** a peer whose only process is already to move is not asked for another one */
	@Test
	public void peerWithNoProcessLeftGivesNoMore() throws Exception {
		join("a", 1.0);
		Job job = new Job(1, "u", "test", 1, "c");
		synchronized (scheduler) {
			scheduler.newJob(job, null);
			// a job measured at 50 s
			scheduler.estimatedRuntime.put(job, 50000.0);
		}
		await(started);
		join("b", 1.0);
		await(migrations);
		synchronized (scheduler) {
			assertEquals(Arrays.asList("a>b"), migrations);
		}
	}
}
