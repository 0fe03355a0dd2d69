/*
 * Checks DoubleHashingScheduler against an oracle that, for each process pid, picks the peer with
 * the smallest h(peer, g[pid]) / (cpu factor × availability), using the job's hashes g read from
 * the scheduler. Setup gives two workers and a 40-process job. The Recorder listener collects
 * startProcesses arrays, and records migration requests as strings compared as a set. The tests
 * cover placement, a heavy worker joining and leaving, a load change, a job with no usable peer,
 * and a snapshot sent through Java serialization and read back as a working scheduler with its own
 * listener.
 */
package tallaro.supernode.sched.dhs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import tallaro.Job;
import tallaro.JobProcess;
import tallaro.NotEnoughWorkersException;
import tallaro.supernode.sched.DynamicParameterContainer;
import tallaro.supernode.sched.RequirementsContainer;
import tallaro.supernode.sched.SchedulerListener;
import tallaro.supernode.sched.StaticParameterContainer;

public class DoubleHashingSchedulerTest {

	/** records the scheduler's calls; migrations as "from>to:jobId-pid" */
	static class Recorder implements SchedulerListener {
		/**
		 * One entry per startProcesses call; a single newJob is expected to add exactly one array.
		 */
		List<JobProcess[]> started = new ArrayList<JobProcess[]>();
		/**
		 * A set, so the order of requests does not matter when it is compared with the expected
		 * set.
		 */
		Set<String> migrations = new HashSet<String>();

		public void startProcesses(JobProcess[] processes) {
			started.add(processes);
		}

		public void migrateProcess(String from, String to, JobProcess p) {
			migrations.add(from + ">" + to + ":" + p.getJob().getId() + "-" + p.getPid());
		}

		public void killProcess(JobProcess process) {
		}
	}

	private Recorder recorder;
	private DoubleHashingScheduler scheduler;
	/**
	 * Job id 1 matches the ":1-" prefix built into the expected strings below.
	 */
	private Job job = new Job(1, "u", "test", 40, "c");

	@Before
	public void setUp() throws Exception {
		recorder = new Recorder();
		scheduler = new DoubleHashingScheduler(recorder);
		// Capacities 1.0 (2.0 × 0.5) for a and 3.0 (4.0 × 0.75) for b, as the oracle computes
		// them.
		scheduler.workerJoined("a", new StaticParameterContainer(2.0), new DynamicParameterContainer(0.5));
		scheduler.workerJoined("b", new StaticParameterContainer(4.0), new DynamicParameterContainer(0.75));
		scheduler.newJob(job, new RequirementsContainer());
	}

	/** the peer with the smallest slope * h for process pid, slope 1/(factor * availability) */
	private String smallest(int pid) {
		// g holds one hash per process, and pid is used directly as its index.
		DoubleHashingScheduler.DoubleHashedJob dhj = scheduler.getJobs().get(job);
		String best = null;
		double min = 0;
		for (Map.Entry<String, DoubleHashingScheduler.Peer> e : scheduler.getPeers().entrySet()) {
			DoubleHashingScheduler.Peer peer = e.getValue();
			// Peers with zero capacity are skipped, so the division below never divides by zero.
			// If every peer had zero capacity, null would be returned.
			if (peer.getCpuFactor() * peer.getCpuAvailability() == 0)
				continue;
			// Example: if h is 0.6 for a and 0.9 for b, a scores 0.6 / 1 = 0.6 and b scores 0.9 /
			// 3 = 0.3, so b gets the process.
			double value = DoubleHashingScheduler.h(e.getKey(), dhj.g[pid])
					/ (peer.getCpuFactor() * peer.getCpuAvailability());
			// The strict < keeps the peer met first in map order on a tie.
			if (best == null || value < min) {
				best = e.getKey();
				min = value;
			}
		}
		return best;
	}

	private Set<String> expectedMigrations() throws Exception {
		Set<String> expected = new HashSet<String>();
		// One expected string per process whose worker is not the oracle's choice, in the
		// Recorder's format.
		for (JobProcess p : scheduler.locateJob(job))
			if (!smallest(p.getPid()).equals(p.getWorker()))
				expected.add(p.getWorker() + ">" + smallest(p.getPid()) + ":1-" + p.getPid());
		return expected;
	}

	/** carries out the recorded migrations the way the supernode reports them */
	private void completeMigrations() throws Exception {
		for (JobProcess p : scheduler.locateJob(job)) {
			String to = smallest(p.getPid());
			if (!to.equals(p.getWorker())) {
				String from = p.getWorker();
				// The worker is set to the target before processMigrated gets the old one as from.
				p.setWorker(to);
				scheduler.processMigrated(p, from);
			}
		}
		// Cleared so the next step is checked only against migrations it causes.
		recorder.migrations.clear();
	}

	@Test
	public void processesLandOnSmallestSlopeTimesHash() throws Exception {
		assertEquals(1, recorder.started.size());
		assertEquals(40, recorder.started.get(0).length);
		// Every process starts on the oracle's choice, so no migration is expected.
		for (JobProcess p : scheduler.locateJob(job))
			assertEquals(smallest(p.getPid()), p.getWorker());
		assertTrue(recorder.migrations.isEmpty());
	}

	@Test
	public void joinTakesOverAndLeaveHandsBack() throws Exception {
		// Placement before c joins, so that c leaving can be checked to send each process back to
		// its earlier worker.
		Map<JobProcess, String> before = new HashMap<JobProcess, String>();
		for (JobProcess p : scheduler.locateJob(job))
			before.put(p, p.getWorker());

		// c's capacity 10 (10.0 × 1.0) divides every h by more than a's 1 or b's 3, and every
		// expected move is asserted to end on c.
		scheduler.workerJoined("c", new StaticParameterContainer(10.0), new DynamicParameterContainer(1.0));
		Set<String> expected = expectedMigrations();
		assertFalse(expected.isEmpty());
		assertEquals(expected, recorder.migrations);
		for (String m : expected)
			assertTrue(m, m.contains(">c:"));
		completeMigrations();

		// Only processes now on c are expected to move, each back to its worker from before the
		// join.
		scheduler.workerLeft("c");
		expected = new HashSet<String>();
		for (JobProcess p : scheduler.locateJob(job))
			if (p.getWorker().equals("c"))
				expected.add("c>" + before.get(p) + ":1-" + p.getPid());
		assertEquals(expected, recorder.migrations);
	}

	@Test
	public void loadChangeMovesProcessesToTheSmallerSlope() throws Exception {
		// a's capacity goes from 1.0 to 10.0 (2.0 × 5.0), so a's scores drop to a tenth and at
		// least one process must change worker.
		scheduler.workerLoadChanged("a", new DynamicParameterContainer(5.0));
		Set<String> expected = expectedMigrations();
		assertFalse(expected.isEmpty());
		assertEquals(expected, recorder.migrations);
	}

	@Test(expected = NotEnoughWorkersException.class)
	public void noPeerWithWeight() throws Exception {
		DoubleHashingScheduler empty = new DoubleHashingScheduler(recorder);
		// Capacity 1.0 × 0.0 = 0, so the job has no peer and newJob has to throw.
		empty.workerJoined("idle", new StaticParameterContainer(1.0), new DynamicParameterContainer(0.0));
		empty.newJob(new Job(2, "u", "test", 1, "c"), new RequirementsContainer());
	}

	@Test
	public void serializedSchedulerKeepsTheSchedule() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// What is read back is cast straight to DoubleHashingScheduler, so the snapshot has to
		// serialize as a whole scheduler.
		out.writeObject(scheduler.getScheduleSnapshot());
		out.close();
		DoubleHashingScheduler copy = (DoubleHashingScheduler) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		Recorder other = new Recorder();
		// The copy gets its own listener, and its thread is started, before it takes any call.
		copy.setListener(other);
		copy.initThread();
		for (JobProcess p : scheduler.locateJob(job))
			assertEquals(p.getWorker(), copy.locateJobProcess(job, p.getPid()).getWorker());
		// b leaving the copy must report to the copy's listener only; the original recorder
		// staying empty shows the copy does not report through it.
		copy.workerLeft("b");
		assertFalse(other.migrations.isEmpty());
		assertTrue(recorder.migrations.isEmpty());
	}
}
