/*
 * Checks DHHTScheduler against its own oracle, which finds the peer whose line is lowest at each
 * process's hash position by comparing every peer of the lower envelope. It does not rely on the
 * envelope's own answer. Each test starts from two workers and one 40-process job. The Recorder
 * listener collects the started arrays and the migrations the scheduler asks for, so expected and
 * actual migration sets can be compared whole. completeMigrations moves each process before
 * workerLeft is tested. The last test rebuilds a scheduler from its schedule snapshot and checks
 * that it places processes the same way and reports to its own listener.
 */
package tallaro.supernode.sched.dhht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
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

public class DHHTSchedulerTest {

	/** records the scheduler's calls; migrations as "from>to:jobId-pid" */
	static class Recorder implements SchedulerListener {
		/**
		 * One entry per startProcesses call, so a single newJob is expected to leave exactly one
		 * array.
		 */
		List<JobProcess[]> started = new ArrayList<JobProcess[]>();
		/**
		 * A set, so the order of requests does not matter and a request repeated counts once; it
		 * is compared whole against the expected set.
		 */
		Set<String> migrations = new HashSet<String>();

		public void startProcesses(JobProcess[] processes) {
			started.add(processes);
		}

		public void migrateProcess(String from, String to, JobProcess p) {
			migrations.add(from + ">" + to + ":" + p.getJob().getId() + "-" + p.getPid());
		}

		/**
		 * Kills are not recorded; no test here checks them.
		 */
		public void killProcess(JobProcess process) {
		}
	}

	private Recorder recorder;
	private DHHTScheduler scheduler;
	/**
	 * Job id 1 is hard-coded as the ":1-" prefix of the expected migration strings below.
	 */
	private Job job = new Job(1, "u", "test", 40, "c");

	@Before
	public void setUp() throws Exception {
		recorder = new Recorder();
		scheduler = new DHHTScheduler(recorder);
		// weights 1 and 3
		scheduler.workerJoined("a", new StaticParameterContainer(2.0), new DynamicParameterContainer(0.5));
		scheduler.workerJoined("b", new StaticParameterContainer(4.0), new DynamicParameterContainer(0.75));
		// The tests read the placement right after this call, so newJob has to place all 40
		// processes before it returns.
		scheduler.newJob(job, new RequirementsContainer());
	}

	/** the peer whose line is lowest at the position, found by comparing all lines */
	private String lowest(double position) {
		// Peers of weight 0 are skipped, so they never own a position; if every peer had weight 0,
		// best would stay null and getGuid would throw. The strict < keeps the first peer met in
		// map order on a tie.
		Peer best = null;
		for (Peer p : scheduler.getLowerEnvelope().getPeers().values())
			if (p.getWeight() > 0 && (best == null || p.getHeightAt(position) < best.getHeightAt(position)))
				best = p;
		return best.getGuid();
	}

	/** every process of the job with the peer whose line is lowest at its position */
	private Map<JobProcess, String> owners() {
		// Built from the processes each peer holds rather than from locateJob, so
		// processesLandOnLowestLine can check that the peers' tables account for all 40 processes.
		Map<JobProcess, String> owners = new HashMap<JobProcess, String>();
		for (Peer peer : scheduler.getLowerEnvelope().getPeers().values())
			for (Process p : peer.getProcesses().values())
				owners.put(p.getJobProcess(), lowest(p.getHashPosition()));
		return owners;
	}

	/** the migrations that move every process to its owner */
	private Set<String> expectedMigrations() {
		Set<String> expected = new HashSet<String>();
		for (Map.Entry<JobProcess, String> e : owners().entrySet())
			if (!e.getValue().equals(e.getKey().getWorker()))
				expected.add(e.getKey().getWorker() + ">" + e.getValue() + ":1-" + e.getKey().getPid());
		return expected;
	}

	/** carries out the recorded migrations the way the supernode reports them */
	private void completeMigrations() throws Exception {
		for (JobProcess p : scheduler.locateJob(job)) {
			String to = owners().get(p);
			if (!to.equals(p.getWorker())) {
				String from = p.getWorker();
				// The worker is set to the target before processMigrated is called with the old
				// worker as from.
				p.setWorker(to);
				scheduler.processMigrated(p, from);
			}
		}
		// Cleared so that the workerLeft step that follows is checked only against the migrations
		// it causes.
		recorder.migrations.clear();
	}

	@Test
	public void processesLandOnLowestLine() throws Exception {
		assertEquals(1, recorder.started.size());
		assertEquals(40, recorder.started.get(0).length);
		Map<JobProcess, String> owners = owners();
		assertEquals(40, owners.size());
		// Each process already sits on the owner of its position, so placement needed no
		// migration, as the next line also checks.
		for (Map.Entry<JobProcess, String> e : owners.entrySet())
			assertEquals(e.getValue(), e.getKey().getWorker());
		assertTrue(recorder.migrations.isEmpty());
	}

	@Test
	public void joinTakesOverAndLeaveHandsBack() throws Exception {
		// Placement before c joins, kept to check that c leaving sends each process back to its
		// earlier worker.
		Map<JobProcess, String> before = new HashMap<JobProcess, String>();
		for (JobProcess p : scheduler.locateJob(job))
			before.put(p, p.getWorker());

		// c has weight 10 (10.0 × 1.0), against 1 for a and 3 for b, and every expected move is
		// asserted to end on c: a join pulls processes only onto the new peer.
		scheduler.workerJoined("c", new StaticParameterContainer(10.0), new DynamicParameterContainer(1.0));
		Set<String> expected = expectedMigrations();
		assertFalse(expected.isEmpty());
		assertEquals(expected, recorder.migrations);
		for (String m : expected)
			assertTrue(m, m.contains(">c:"));
		completeMigrations();

		// Only processes now on c are expected to move, each back to its worker from before the
		// join; no other process may move.
		scheduler.workerLeft("c");
		expected = new HashSet<String>();
		for (JobProcess p : scheduler.locateJob(job))
			if (p.getWorker().equals("c"))
				expected.add("c>" + before.get(p) + ":1-" + p.getPid());
		assertEquals(expected, recorder.migrations);
	}

	@Test
	public void loadChangeMovesProcessesToTheLighterLine() throws Exception {
		// a's weight goes from 1 to 10 (2.0 × 5.0), which changes the lowest line at some
		// positions, so at least one process must move.
		scheduler.workerLoadChanged("a", new DynamicParameterContainer(5.0));
		Set<String> expected = expectedMigrations();
		assertFalse(expected.isEmpty());
		assertEquals(expected, recorder.migrations);
	}

	@Test(expected = NotEnoughWorkersException.class)
	public void noPeerWithWeight() throws Exception {
		DHHTScheduler empty = new DHHTScheduler(recorder);
		// Weight 1.0 × 0.0 = 0, so no peer can take a process and newJob has to throw.
		empty.workerJoined("idle", new StaticParameterContainer(1.0), new DynamicParameterContainer(0.0));
		empty.newJob(new Job(2, "u", "test", 1, "c"), new RequirementsContainer());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void snapshotRebuildsTheSchedule() throws Exception {
		List<Object> snapshot = (List<Object>) scheduler.getScheduleSnapshot();
		// The snapshot is a two-element list: the lower envelope, then the job table. The copy
		// gets null as its third argument and is given its own listener and thread before it is
		// used.
		DHHTScheduler copy = new DHHTScheduler((LowerEnvelope) snapshot.get(0),
				(Hashtable<Job, JobProcess[]>) snapshot.get(1), null);
		Recorder other = new Recorder();
		copy.setListener(other);
		copy.initThread();
		for (JobProcess p : scheduler.locateJob(job))
			assertEquals(p.getWorker(), copy.locateJobProcess(job, p.getPid()).getWorker());
		// b leaving the copy must report migrations to the copy's listener only; the original's
		// recorder staying empty shows the two schedulers do not share a listener.
		copy.workerLeft("b");
		assertFalse(other.migrations.isEmpty());
		assertTrue(recorder.migrations.isEmpty());
	}
}
